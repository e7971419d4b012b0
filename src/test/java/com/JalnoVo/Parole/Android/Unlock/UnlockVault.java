package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.File.Directory;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.wear.helper.WatchListenerService;

/**
 * Test helper of the unlock part: a vault made as the setup makes it (the app's master file),
 * opened locked by the app's file handler as at a new start; passwords typed into a screen's
 * password fragment. The setup part's tests use it too.
 */
public final class UnlockVault {

    private UnlockVault() {
    }

    /**
     * Forgets what an earlier test left in the process-wide objects that a new process builds
     * again: the file handler's context, plugin manager and face-down toggle, the screens' one-time
     * start, a screen change left pending, the watch service's handlers.
     */
    public static void newProcess() throws Exception {
        StartVault.reset();
        Directory.clearAll();
        Field context = BaumHandler.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(BaumHandler.instance, null);
        BaumHandler.instance.watchSync = null;
        BaumHandler.instance.pluginManager = null;
        Field started = ParoleActivity.class.getDeclaredField("initialized");
        started.setAccessible(true);
        started.set(null, false);
        Field initialized = WatchListenerService.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Field handlers = WatchListenerService.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        ((java.util.List<?>) handlers.get(null)).clear();
    }

    static SyncVault openLocked(String name, String password) throws Exception {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        String path = StartVault.setUp(app, name, password);
        ParoleSettings.instance.fehlversuche.setValue(0);
        ParoleSettings.instance.save();
        BaumHandler.instance.initialize(app);
        BaumHandler.instance.open(path, null, 0, true, true);
        return ParoleActivity.currentMaster;
    }

    /** Types into the password fragment (and its confirmation when shown). */
    static void type(ParoleActivity screen, int fragmentId, String password) {
        GeheimEingabe input = (GeheimEingabe) screen.getFragmentManager().findFragmentById(fragmentId);
        input.getPasswordField().setText(password);
        EditText confirm = input.getView().findViewById(IdRes.pe_paroleConfirm);
        if (input.isConfirmRequired())
            confirm.setText(password);
    }

    /** Types and presses Enter in the password field, as the screens' submit listeners expect. */
    static void submit(ParoleActivity screen, int fragmentId, String password) {
        type(screen, fragmentId, password);
        GeheimEingabe input = (GeheimEingabe) screen.getFragmentManager().findFragmentById(fragmentId);
        EditText field = input.isConfirmRequired() ? input.getView().findViewById(IdRes.pe_paroleConfirm) : input.getPasswordField();
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (background tasks post back to it) until the condition holds or 10 s pass. */
    public static boolean pumpUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // counted in real sleeps: the test's clock (System.currentTimeMillis) stands still here
        for (int step = 0; !done.getAsBoolean() && (step < 10000); step++) {
            if (!looper.isIdle())
                looper.runOneTask();
            Thread.sleep(1);
        }
        return done.getAsBoolean();
    }

    /** Turns the phone over and back: the open file locks, the shown screen starts the unlock screen. */
    static ActivityB38Create turnFaceDown(Activity list, SensorManager sensors) {
        turnFaceDown(sensors);
        ActivityB38Create screen = FromStart.follow(list, ActivityB38Create.class);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
        return screen;
    }

    /** The same, up to the lock check that the shown screen runs 300 ms later. */
    static void turnFaceDown(SensorManager sensors) {
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float z : new float[] { 9.8f, -9.8f })
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0f, 0f, z }).build());
        assertFalse(ParoleActivity.currentMaster.isUnlocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
