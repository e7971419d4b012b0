package com.JalnoVo.Parole;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.hydrate.BlockFileStore;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.File.Directory;
import com.JalnoVo.Parole.Android.ImEx.ExportSettings;
import com.JalnoVo.Parole.Android.Sync.SyncSettings;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.files.share.AppConfig;

/** Vault files in the app's own folder, opened as the app opens them, for the file part's tests. */
public final class FileTestSupport {

    private FileTestSupport() {
    }

    /** A new vault file NAME.vault in the app's files folder, with the password unless null. */
    public static File vault(String name, String password) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + AppConfig.EXTENSION);
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(file.getPath()));
        SyncVault vault = ParoleMessage.entityFromMessage(domain);
        vault.getOrCreateUuid();
        if (password != null)
            vault.setPassword(password);
        domain.flush();
        domain.unloadAll();
        return file;
    }

    /** Gives the vault a list on the sync server at the address, as a published file has. */
    public static VaultItem publish(SyncVault vault, String server) {
        VaultItem list = vault.getCurrentList();
        list.serverName = server;
        vault.addList(list);
        list.getOrCreateUuid();
        vault.operations.setPublished(true);
        BaumHandler.instance.refreshState();
        return list;
    }

    /**
     * Opens the file as the open file of the app (and of its next start), unlocked for ten minutes:
     * the lock check then polls every 250 ms (a key without timeout is polled every 10 ms, which
     * Robolectric's frames, each advancing the clock, never let come to rest).
     */
    public static SyncVault open(File file, String password) {
        BaumHandler.instance.initialize(RuntimeEnvironment.getApplication());
        BaumHandler.instance.open(file.getPath(), password, 600000, true, true);
        return ParoleActivity.currentMaster;
    }

    public static SyncVault reopen(File file) throws Exception {
        return ParoleMessage.entityFromMessage(new ParoleMessage(BlockFileStore.openFile(file.getPath())));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started (intents without a component are skipped). */
    public static Intent next(Activity activity) {
        return StartVault.next(activity);
    }

    /**
     * Closes the open file and forgets the files of the last run, as after a new install; the app's
     * once-per-process state is dropped as a new process would have it (each test has its own
     * Application, while the static state lives on in Robolectric's class loader).
     */
    public static void reset() {
        StartVault.reset();
        setField(BaumHandler.instance, BaumHandler.class, "context", null);
        setField(null, ParoleActivity.class, "initialized", false);
        Directory.clearAll();
        ParoleSettings.instance.application = null;
        SyncSettings.INSTANCE.application = null;
        ExportSettings.instance.application = null;
    }

    private static void setField(Object owner, Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
