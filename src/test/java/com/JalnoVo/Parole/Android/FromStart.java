package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.Setup.ActivitySetup2a;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * Test helper: the app as a new user starts it. The launcher's intent starts ActivityMain, which
 * hands on to the setup's first screen (ActivitySetup2a); the password is typed twice and Create
 * pressed; the setup hands on to ActivityMain, which opens the new file and starts the video list.
 * Every later step of a test goes through the screens that the app starts from there.
 */
public final class FromStart {

    public static final String PASSWORD = "Start-2026";

    private FromStart() {
    }

    /**
     * Starts the sync server's stand-in and points the app's sync server setting at it as the
     * start command does: after the settings were loaded, and saved, so that later loads keep it.
     */
    public static SyncServer server(File folder) throws Exception {
        SyncServer server = SyncServer.start(folder);
        ParoleSettings settings = ParoleSettings.instance;
        settings.application = RuntimeEnvironment.getApplication();   // this test's, not an earlier one's
        settings.load();
        settings.syncServer.setValue(server.getAddress());
        settings.save();
        return server;
    }

    /** A new install set up from the launcher; returns the start screen that follows (the video list). */
    public static ActivityVideoList setUp() throws Exception {
        UnlockVault.newProcess();
        // a new process initializes the app again, with a plugin manager of its own (an earlier
        // test's keeps that test's context)
        FileTestSupport.reset();
        BaumHandler.instance.pluginManager = null;
        Application app = RuntimeEnvironment.getApplication();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(app)).setup().get();
        StartVault.draw(main);
        ActivitySetup2a setup = follow(main, ActivitySetup2a.class);
        GeheimEingabe input = (GeheimEingabe) setup.getFragmentManager().findFragmentById(R.id.nf_parole);
        input.getPasswordField().setText(PASSWORD);
        ((EditText) input.getView().findViewById(IdRes.pe_paroleConfirm)).setText(PASSWORD);
        setup.findViewById(R.id.asf_btnStart).performClick();
        idle();
        main = follow(setup, ActivityMain.class);
        StartVault.draw(main);
        return follow(main, ActivityVideoList.class);
    }

    /** Builds (and sets up) the screen of that type that host started next. */
    public static <T extends Activity> T follow(Activity host, Class<T> type) {
        Intent next = StartVault.next(host);
        assertNotNull(type.getSimpleName() + " not started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return screen;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the navigation from the screen's title bar and presses its button id. */
    public static void navi(Activity screen, int id) {
        screen.findViewById(IdRes.tb_nonAction).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** "Put on server" from the navigation; returns once the app said that the open file is published. */
    public static void publish(Activity screen) throws InterruptedException {
        navi(screen, R.id.an_btn_putToServer);
        String published = screen.getString(R.string.fv_msg_published);
        waitFor("published", () -> ShadowToast.showedToast(published));
    }

    /** Runs the main looper until done holds (background jobs post their ends there), at most 20 s. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
