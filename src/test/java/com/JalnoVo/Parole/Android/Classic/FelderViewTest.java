package com.JalnoVo.Parole.Android.Classic;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.FieldListNode;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.ActivitySelectKnotenByIcon;
import com.JalnoVo.Parole.Android.Modern.KnotenInGridView;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.TreeVault;
import com.JalnoVo.Video.R;

/** The fields page (KnotenFelderView) of the tree editor. */
@RunWith(RobolectricTestRunner.class)
public class FelderViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        StartVault.reset();
    }

    @Test
    public void showsTheFieldsOfTheSelectedNode() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        FieldListNode card = new FieldListNode(vault.getRoot(), Placement.Hinten);
        card.setTitle("card");
        TagList tags = card.getTagList();
        tags.addNamed("User", "anna");
        ActivityClassic classic = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        Channels.onLogin.dispatch(classic.findViewById(R.id.main_panel), card);
        TreeVault.idle();
        TextView value = shownEditor((ViewGroup) classic.findViewById(R.id.kfv_table));
        assertEquals("anna", value.getText().toString());
        // edit mode: the typed value goes to the field
        KnotenFelderView fields = (KnotenFelderView) classic.getFragmentManager().findFragmentById(R.id.main_knotenFelder);
        fields.requestEditMode();
        shownEditor((ViewGroup) classic.findViewById(R.id.kfv_table)).setText("berta");
        fields.leaveEditMode();
        assertEquals("berta", tags.get(0).getName());
    }

    @Test
    public void iconChooserGivesTheNodeTheChosenIcon() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten type = TreeVault.child(TreeVault.child(new CardFactory(vault).getFolder(4), "types"), "car");
        type.setIconId(7);
        Knoten card = TreeVault.child(vault.getRoot(), "card");
        ActivityClassic classic = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        Channels.onLogin.dispatch(classic.findViewById(R.id.main_panel), card);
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

    private static TextView shownEditor(ViewGroup v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            android.view.View c = v.getChildAt(i);
            if (c.getVisibility() != android.view.View.VISIBLE)
                continue;
            if (c instanceof com.JalnoVo.Android.Widget.EditTextSIP)
                return (TextView) c;
            if (c instanceof ViewGroup && shownEditor((ViewGroup) c) != null)
                return shownEditor((ViewGroup) c);
        }
        return null;
    }
}
