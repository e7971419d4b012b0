package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.JalnoVo.Parole.SyncVault;
import syncserver.SyncServer;

/**
 * Publishing the open file from the main screen when no ticket can be had (none preset, the file
 * is its own master, publishing not offered): the token dialog asks for one and nothing is sent.
 * Publishing with a ticket and syncing are in Sync/AppSyncNowTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    @Test
    public void publishWithoutTicketAsksForOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File serverFolder = tmp.newFolder("server");
        SyncServer server = SyncServer.start(serverFolder);
        try {
            StartVault.setUp(app, "sync.vault", "secret pass");
            ParoleSettings.instance.syncServer.setValue(server.getAddress());
            ParoleSettings.instance.offerPublish.setValue(false);
            ParoleSettings.instance.save();
            ActivityMain main = Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(app)).setup().get();
            StartVault.draw(main);
            SyncVault vault = ParoleActivity.currentMaster;
            assertNotNull(vault.unlockWithPassword("secret pass", 0));

            assertFalse(main.new PublishFlow().start());
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            assertFalse(vault.operations.isPublished());
            assertFalse(new File(serverFolder, "vaults").exists() && new File(serverFolder, "vaults").list().length > 0);
        } finally {
            server.stop();
        }
    }
}
