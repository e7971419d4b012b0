package com.JalnoVo.Parole.Android.Sync;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.index.SourceRegistry;
import com.JalnoVo.Parole.DocumentSync;
import com.JalnoVo.Parole.MessageHandler;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;

import syncserver.SyncServer;

/**
 * Shared set-up of the sync part's tests: the sync server's stand-in in a folder, the app's sync
 * server setting pointed at it, and a vault made as the setup makes it, opened (unlocked) by
 * BaumHandler as the app's current file.
 */
final class SyncFixture {

    static final String PASSWORD = "Geheim-2026";

    private SyncFixture() {
    }

    static SyncServer startServer(File folder) throws Exception {
        SyncServer server = SyncServer.start(folder);
        ParoleSettings.instance.syncServer.setValue(server.getAddress());
        return server;
    }

    static SyncVault openVault(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = StartVault.setUp(app, name + ".parole", PASSWORD);
        BaumHandler.instance.initialize(app);
        BaumHandler.instance.open(path, PASSWORD, 0, true, true);
        return ParoleActivity.currentMaster;
    }

    /** Publishes the open vault on the app's sync server as the app's publish task does (DocumentSync.publish). */
    static void publish(SyncVault vault) throws Exception {
        org.junit.Assert.assertTrue(DocumentSync.publish(vault, SourceRegistry.find(ParoleSettings.instance.syncServer.getValue()), new MessageHandler.Ticket(32769)));
    }

    /** Presses the positive button of the dialog the app shows last. */
    static void confirmDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (background jobs post their ends there), at most 20 s. */
    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.getAsBoolean())
                return;
            org.junit.Assert.assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void close() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }
}
