package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * From the start, with the file put on the server: the file hub's "Replicas" (ActivityReplikList)
 * lists the file's replicas, this device's list and the server's that the put leaves beside it;
 * the local and nick names are kept. The device's row is locked and unlocked from its menu, the
 * server's (sealed) is not; locked again, the master's sync offers it on ActivityMasterRepliken;
 * "Ignore" there, saved at once, and the next sync offers nothing, also after the process ended.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplikListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    private static String rows(ActivityReplikList screen) {
        ViewGroup rows = screen.findViewById(R.id.sd_replikList);
        String shown = "";
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(R.id.sd_replik_name) != null)
                shown += ((AutoSizeText) rows.getChildAt(i).findViewById(R.id.sd_replik_name)).getText() + ";";
        return shown;
    }

    /** "Lock replica" (or "Unlock replica") from the row's menu; whether the menu took it. */
    private static boolean lock(ActivityReplikList screen, int row) {
        assertTrue(((ViewGroup) screen.findViewById(R.id.sd_replikList)).getChildAt(row).findViewById(R.id.sd_replik_name).showContextMenu());
        return screen.onContextItemSelected(new RoboMenuItem(R.id.menuItemReplik_sperren));
    }

    /** The screen of that type that the app started from host (the intent is taken). */
    private static Intent started(Activity host, Class<?> type) {
        for (Intent next; (next = StartVault.next(host)) != null; )
            if (next.getComponent().getClassName().equals(type.getName()))
                return next;
        return null;
    }

    @Test
    public void replicasAreListedNamedLockedAndOffered() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            String address = server.getAddress();
            ActivityReplikList screen = FromStart.hub(list, R.id.fv_btn_replicas, ActivityReplikList.class);
            String device = ((TextView) screen.findViewById(R.id.sd_localName)).getText().toString();
            assertEquals("this device's list, then the server's", device + ";" + address + " (" + device + ");", rows(screen));
            assertTrue("the last sync's line has a height", ((ViewGroup) screen.findViewById(R.id.sd_replikList)).getChildAt(0).findViewById(R.id.sd_replik_synced).getHeight() > 0);
            ((TextView) screen.findViewById(R.id.sd_localName)).setText("Tablet");
            View row = ((ViewGroup) screen.findViewById(R.id.sd_replikList)).getChildAt(0).findViewById(R.id.sd_replik_name);
            row.performClick();
            ((TextView) screen.findViewById(R.id.sd_nickName)).setText("Phone");

            list = FromStart.restart(screen, list);
            screen = FromStart.hub(list, R.id.fv_btn_replicas, ActivityReplikList.class);
            assertEquals("Phone (Tablet);" + address + " (" + device + ");", rows(screen));
            assertEquals("Tablet", ((TextView) screen.findViewById(R.id.sd_localName)).getText().toString());
            // the server's list (sealed) is not locked from its row's menu
            assertFalse(lock(screen, 1));
            assertEquals(0, ParoleActivity.currentMaster.getVaultItem().getState());
            // the device's is locked, and unlocked again
            assertTrue(lock(screen, 0));
            assertTrue(ParoleActivity.currentMaster.getCurrentList().isLocked());
            assertTrue(lock(screen, 0));
            assertFalse(ParoleActivity.currentMaster.getCurrentList().isLocked());
            assertTrue(lock(screen, 0));

            // a locked replica is offered after the master's sync; once ignored, no more
            FromStart.navi(screen, R.id.an_btn_admin);
            ActivityClassic tree = FromStart.follow(screen, ActivityClassic.class);
            assertTrue(shadowOf(tree).clickMenuItem(R.id.menuItem_instantSync));
            Intent[] offer = new Intent[1];
            FromStart.waitFor("replicas offered", () -> (offer[0] = started(tree, ActivityMasterRepliken.class)) != null);
            ActivityMasterRepliken master = Robolectric.buildActivity(ActivityMasterRepliken.class, offer[0]).setup().get();
            assertEquals("Phone", ((TextView) master.findViewById(R.id.mrl_name)).getText().toString());
            ((CompoundButton) master.findViewById(R.id.mrl_ignore)).setChecked(true);
            Path file = Paths.get(BaumHandler.instance.currentPath);
            byte[] before = Files.readAllBytes(file);
            master.findViewById(R.id.amr_btnDo).performClick();
            FromStart.idle();
            assertTrue(master.isFinishing());
            assertFalse("Do writes the master's file", Arrays.equals(before, Files.readAllBytes(file)));
            ShadowToast.reset();
            assertTrue(shadowOf(tree).clickMenuItem(R.id.menuItem_instantSync));
            FromStart.waitFor("synced", () -> ShadowToast.showedToast(tree.getString(R.string.repl_msg_synced)));
            assertNull("offered again", started(tree, ActivityMasterRepliken.class));

            // the process ended: the unlock offers nothing, nor does Sync now
            ActivityClassic again = FromStart.tree(FromStart.restartEnded(master, tree, screen, list));
            ShadowToast.reset();
            assertTrue(shadowOf(again).clickMenuItem(R.id.menuItem_instantSync));
            FromStart.waitFor("synced again", () -> ShadowToast.showedToast(again.getString(R.string.repl_msg_synced)));
            assertNull("offered after a restart", started(again, ActivityMasterRepliken.class));
        } finally {
            server.stop();
        }
    }
}
