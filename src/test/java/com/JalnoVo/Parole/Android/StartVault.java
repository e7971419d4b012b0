package com.JalnoVo.Parole.Android;

import java.io.File;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.hydrate.BlockFileStore;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.Setup.ActivitySetup;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;

/**
 * Test helper: a vault file made the way the setup makes it (ActivitySetup2a: CardFactory with the
 * setup's settings, password, file registry, file and master file settings), closed again and set
 * as the app's current file with the setup finished, so that the next start opens it. Also resets
 * what an earlier test left in the process-wide handler and settings.
 */
public final class StartVault {

    private StartVault() {
    }

    /**
     * Returns the vault's path; password null makes one without password. The file list keeps
     * only names with the app's extension (AppConfig.EXTENSION, ".vault").
     */
    public static String setUp(Context context, String name, String password) throws Exception {
        reset();
        String path = new File(context.getFilesDir(), name).getPath();
        ParoleMessage file = new ParoleMessage(BlockFileStore.openFile(path));
        SyncVault vault = ParoleMessage.entityFromMessage(file);
        SetupConfig.instance.applySettings(new CardFactory(vault));
        if (password != null)
            vault.setPassword(password);
        file.flush();
        file.unloadAll();
        ParoleSettings.instance.attach(context);
        FileRegistry registry = FileRegistry.getInstance(context);
        registry.addPath(true, path);
        registry.saveToPrefsNow();
        ParoleSettings.instance.file.setValue(path);
        ParoleSettings.instance.masterFile.setValue(path);
        ActivitySetup.recordAppVersion(context);
        ParoleSettings.instance.save();
        return path;
    }

    /**
     * Closes the file an earlier test left open and forgets it; the process-wide settings and
     * handler and the file list (kept from test to test) are pointed at this test's application, with the settings
     * that the start reads at their defaults.
     */
    public static void reset() {
        Application app = RuntimeEnvironment.getApplication();
        BaumHandler.instance.shutdown();
        BaumHandler.instance.failedPath = null;
        BaumHandler.instance.noFile = false;
        BaumHandler.instance.mainStarted = false;
        set(BaumHandler.class, BaumHandler.instance, "context", app);
        set(FileRegistry.class, null, "instance", null);
        set(FileRegistry.class, null, "appContext", app);
        ParoleActivity.currentMaster = null;
        set(ParoleActivity.class, null, "pendingAction", null);
        ParoleSettings settings = ParoleSettings.instance;
        settings.application = app;
        settings.file.resetToDefault();
        settings.masterFile.resetToDefault();
        settings.mode.resetToDefault();
        settings.stayOnMain.resetToDefault();
        settings.setupUseLocal.resetToDefault();
        settings.trialEnd.resetToDefault();
        settings.offerPublish.resetToDefault();
        settings.rateAppStatus.resetToDefault();
        settings.dayUsedCount.resetToDefault();
        settings.askRateUsAt.resetToDefault();
    }

    private static void set(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the screen be drawn as a phone draws it once it shows, and runs what the drawing posts
     * (ActivityMain picks its next screen once its loader has been drawn).
     */
    public static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 3; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next screen that activity started (skipping intents without a component). */
    public static Intent next(Activity activity) {
        Intent next;
        do
            next = shadowOf(activity).getNextStartedActivity();
        while ((next != null) && (next.getComponent() == null));
        return next;
    }

    /** The launcher's intent for the app. */
    public static Intent launcher(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
