package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.hydrate.HydratorException;
import app.hydrate.StoreBase;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;
import syncserver.SyncServer;

/**
 * The crash screen shows the error handed in "recover" and saves its log. After a damaged file it
 * names a last file it cannot rebuild, and rebuilds a published one from the server after its password.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorRecoveryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ActivityErrorRecovery show(Throwable error) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityErrorRecovery.class).putExtra("recover", error);
        return Robolectric.buildActivity(ActivityErrorRecovery.class, intent).setup().get();
    }

    @Test
    public void errorIsShownAndItsLogSaved() throws Exception {
        ActivityErrorRecovery screen = show(new IllegalStateException("disk gone"));
        assertEquals("disk gone", ((TextView) screen.findViewById(R.id.ed_msg)).getText().toString());
        screen.findViewById(R.id.ed_save).performClick();
        File[] logs = AppConfig.getLogDir().listFiles((dir, name) -> name.startsWith("Log "));
        assertNotNull(logs);
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: disk gone"));
    }

    @Test
    public void damagedLastFileIsNamedAsNotRecoverable() throws Exception {
        File damaged = new File(RuntimeEnvironment.getApplication().getFilesDir(), "damaged.vault");
        Files.write(damaged.toPath(), "not a vault".getBytes());
        BaumHandler.instance.initialize(RuntimeEnvironment.getApplication());
        ParoleSettings.instance.file.setValue(damaged.getPath());
        try {
            ActivityErrorRecovery screen = show(new HydratorException("bad block", (Object[]) null));
            TextView hint = screen.findViewById(R.id.ed_msg2);
            assertEquals(View.VISIBLE, hint.getVisibility());
            assertEquals(screen.getString(R.string.aer_txtInkonsistantNoRecover) + " " + damaged.getPath(), hint.getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.ed_msgRecoverToken).getVisibility());
        } finally {
            ShellVault.close();
        }
    }

    /** The titles of the nodes below node, depth first. */
    private static List<String> titles(Knoten node, List<String> titles) {
        for (Knoten child : node.getChildren()) {
            titles.add(child.getTitle());
            titles(child, titles);
        }
        return titles;
    }

    /**
     * From the start, a node added in the tree, the file put on the server (the stand-in), a second
     * node sent by "Sync now", then the file damaged and the crash page as the crash handler starts
     * it in a new process: the published last file's password is asked for, a wrong one is refused;
     * the right one rebuilds the file from the server's copy, which takes the damaged one's place.
     * The same process goes on from the start screen that the crash page starts: the file opens
     * with both nodes; it syncs: a node added then reaches the server's copy by "Sync now".
     */
    @Test
    public void publishedLastFileIsRebuiltFromTheServer() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            ActivityVideoList list = FromStart.setUp();
            ActivityClassic tree = FromStart.tree(list);
            ClassicTreeTest.add(tree, "Bike lock");
            int damaged = tree.currentKnoten.getKey();
            FromStart.publish(tree);
            ClassicTreeTest.add(tree, "Garage door");
            UUID second = ParoleActivity.currentMaster.getCurrent().getId();
            SyncVault served = server.getVault(ParoleActivity.currentMaster.getOrCreateUuid());
            assertTrue(shadowOf(tree).clickMenuItem(R.id.menuItem_instantSync));
            FromStart.waitFor("sync now", () -> served.getDomain().findByUuid(second) != null);
            String path = BaumHandler.instance.currentPath;
            FromStart.leave(tree, list);
            UnlockVault.newProcess();
            FromStart.newProcess();
            StoreBase store = StoreBase.open(path);
            store.write(damaged, "bad block".getBytes());
            store.close(true);
            ActivityErrorRecovery screen = show(new HydratorException("bad block", (Object[]) null));
            FromStart.idle();
            Dialog asked = ShadowDialog.getLatestDialog();
            assertTrue(asked.isShowing());
            GeheimEingabe input = (GeheimEingabe) screen.getFragmentManager().findFragmentById(R.id.dap_parole);
            input.setText("Wrong-2026");
            asked.findViewById(R.id.dap_btnOk).performClick();
            assertTrue("asked again", asked.isShowing());
            input.setText(FromStart.PASSWORD);
            asked.findViewById(R.id.dap_btnOk).performClick();
            FromStart.waitFor("rebuilt", screen::isFinishing);
            assertEquals(path, ParoleSettings.instance.file.getValue());
            ActivityMain main = FromStart.follow(screen, ActivityMain.class);
            StartVault.draw(main);
            tree = FromStart.tree(FromStart.unlocked(FromStart.follow(main, ActivityVideoList.class)));
            List<String> titles = titles(ParoleActivity.currentMaster.getRoot(), new ArrayList<>());
            assertTrue(titles.containsAll(List.of("Bike lock", "Garage door")));
            // the rebuilt file syncs: a node added after the rebuild reaches the server's copy
            ClassicTreeTest.add(tree, "Attic key");
            UUID third = ParoleActivity.currentMaster.getCurrent().getId();
            ShadowToast.reset();
            assertTrue(shadowOf(tree).clickMenuItem(R.id.menuItem_instantSync));
            String synced = tree.getString(R.string.repl_msg_synced);
            FromStart.waitFor("synchronized", () -> ShadowToast.showedToast(synced));
            assertNotNull(server.getVault(ParoleActivity.currentMaster.getOrCreateUuid()).getDomain().findByUuid(third));
        } finally {
            StartVault.reset();
            server.stop();
        }
    }
}
