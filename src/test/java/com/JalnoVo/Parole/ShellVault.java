package com.JalnoVo.Parole;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.function.BooleanSupplier;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;

/** Shared set-up of the shell part's tests: a vault opened as the app's current file, and waiting for background work. */
public final class ShellVault {

    private ShellVault() {
    }

    /** Opens (creating) folder/name.vault through BaumHandler as the file of the next start; it becomes currentMaster. */
    public static SyncVault open(File folder, String name) {
        BaumHandler.instance.initialize(RuntimeEnvironment.getApplication());
        BaumHandler.instance.open(new File(folder, name + ".vault").getPath(), null, 0, true, true);
        assertTrue(ParoleActivity.currentMaster != null);
        return ParoleActivity.currentMaster;
    }

    /** Opens it as open does, published with its list on the server at address, then saves and closes it: the last file of the app. */
    public static void publishedLastFile(File folder, String name, String address) {
        SyncVault vault = open(folder, name);
        VaultItem list = vault.getCurrentList();
        list.serverName = address;
        vault.addList(list);
        list.getOrCreateUuid();
        vault.getOrCreateUuid();
        vault.operations.setPublished(true);
        BaumHandler.instance.shutdown();
    }

    /** Saves and closes the current file and forgets it as the last one (statics outlive a test class). */
    public static void close() {
        BaumHandler.instance.shutdown();
        ParoleSettings.instance.file.setValue(null);
        ParoleSettings.instance.save();
    }

    /** Runs the main looper until done holds (background jobs post their ends there), at most 10 s. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // counted in real sleeps: the test's clock (System.currentTimeMillis) moves only with the looper
        for (int step = 0; ; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out: " + what, step < 500);
            Thread.sleep(20);
        }
    }
}
