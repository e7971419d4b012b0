package com.JalnoVo.Parole.Android.Modern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.ActivitySelectKnotenByIcon;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.TreeVault;
import com.JalnoVo.Video.R;

/** A new category (ActivityEditKategorie) placed through the icon chooser (ActivitySelectKnotenByIcon). */
@RunWith(RobolectricTestRunner.class)
public class EditKategorieTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        StartVault.reset();
    }

    @Test
    public void createsCategoryUnderTheChosenIcon() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten cat = TreeVault.child(new CardFactory(vault).getFolder(4), "cat");
        ActivityClassic host = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        ActivityEditKategorie edit = TreeVault.call(host, ActivityEditKategorie.class, null);

        edit.findViewById(R.id.aek_icon).performClick();
        Intent request = shadowOf(edit).getNextStartedActivity();
        ActivitySelectKnotenByIcon chooser = Robolectric.buildActivity(ActivitySelectKnotenByIcon.class, request).setup().get();
        ViewGroup grid = (ViewGroup) chooser.findViewById(R.id.aski_list);
        TreeVault.waitFor("cells", () -> grid.getChildCount() > 0);
        KnotenInGridView cell = null;
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((KnotenInGridView) grid.getChildAt(i)).getKnoten() == cat)
                cell = (KnotenInGridView) grid.getChildAt(i);
        cell.getIcon().performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(edit).receiveResult(request, Activity.RESULT_CANCELED, null);

        ((EditText) edit.findViewById(R.id.aek_title)).setText("Cars");
        ((EditText) edit.findViewById(R.id.aek_label)).setText("Make");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menuItem_save));
        assertTrue(edit.isFinishing());
        assertEquals(1, cat.getChildren().size());
        assertEquals("Cars", cat.getChildren().get(0).getTitle());
    }
}
