package com.JalnoVo.Parole.Android.Modern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.widget.EditText;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Video.R;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.TreeVault;
import com.JalnoVo.Parole.Android.Mail.EditFieldDialog;

/** The node screen (ActivityEasyKnoten, ActivityEasyKnotenEdit) as the lists start it. */
@RunWith(RobolectricTestRunner.class)
public class EasyKnotenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        StartVault.reset();
    }

    @Test
    public void deleteDropsANewNodeAndLeavesAnOldOneToTheCaller() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten folder = new CardFactory(vault).getFolder(1);
        Knoten old = TreeVault.child(folder, "old");
        old.saveNew();
        ActivityClassic host = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        Knoten fresh = new Knoten(folder, Placement.Hinten);
        ActivityEasyKnoten screen = TreeVault.call(host, ActivityEasyKnotenEdit.class, fresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_delete));
        assertNull(fresh.getParent());
        screen = TreeVault.call(host, ActivityEasyKnoten.class, old);
        assertEquals("old", screen.getTitle().toString());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_delete));
        assertEquals(346, shadowOf(screen).getResultCode());
        assertSame(folder, old.getParent());
    }

    /** A template entry (a plain node, as a new vault's option folders hold) takes no fields: adding one leaves the screen open. */
    @Test
    public void addingAFieldToAPlainEntryLeavesTheScreenOpen() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten entry = TreeVault.child(new CardFactory(vault).getFolder(1), "Bank");
        ActivityClassic host = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        ActivityEasyKnoten screen = TreeVault.call(host, ActivityEasyKnotenEdit.class, entry);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_addField));
        TreeVault.waitFor("field dialog", () -> ShadowDialog.getLatestDialog() instanceof EditFieldDialog);
        EditFieldDialog dialog = (EditFieldDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.afd_label)).setText("Phone");
        ((EditText) dialog.findViewById(R.id.afd_content)).setText("555 1234");
        dialog.findViewById(R.id.afd_ok).performClick();
        TreeVault.idle();
        assertFalse(screen.isFinishing());
        assertEquals(0, entry.getTagList().size());
    }
}
