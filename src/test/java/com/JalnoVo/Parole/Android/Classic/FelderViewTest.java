package com.JalnoVo.Parole.Android.Classic;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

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
import com.JalnoVo.Parole.Android.Modern.KnotenInGridView;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.TreeVault;
import com.JalnoVo.Video.R;

/** The fields page (KnotenFelderView) of the tree editor: its icon chooser. */
@RunWith(RobolectricTestRunner.class)
public class FelderViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        StartVault.reset();
    }

    @Test
    public void iconChooserGivesTheNodeTheChosenIcon() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten type = TreeVault.child(TreeVault.child(new CardFactory(vault).getFolder(4), "types"), "car");
        type.setIconId(7);
        Knoten card = TreeVault.child(vault.getRoot(), "card");
        ActivityClassic classic = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        Channels.onOpenKnoten.dispatch(classic.findViewById(R.id.main_panel), card);
        classic.findViewById(R.id.kfv_icon).performClick();
        Intent request = shadowOf(classic).getNextStartedActivity();
        ActivitySelectKnotenByIcon chooser = Robolectric.buildActivity(ActivitySelectKnotenByIcon.class, request).setup().get();
        ViewGroup grid = (ViewGroup) chooser.findViewById(R.id.aski_list);
        TreeVault.waitFor("cells", () -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((KnotenInGridView) grid.getChildAt(i)).getKnoten() == type)
                ((KnotenInGridView) grid.getChildAt(i)).getIcon().performClick();
        shadowOf(classic).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(7, card.getIconId());
    }
}
