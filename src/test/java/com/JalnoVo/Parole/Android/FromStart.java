package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Tools.PreferenceStore;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.LineButton;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.Safe.VideoList;
import com.JalnoVo.Parole.Android.Setup.ActivitySetup2a;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Parole.Android.File.ActivityChangeFile;
import com.JalnoVo.Parole.Android.File.ActivityCreateFile;
import com.JalnoVo.Parole.Android.File.ActivityFileVerwaltung;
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

    /** The start screen that setUp left under the video list. */
    public static ActivityMain main;

    private FromStart() {
    }

    /**
     * Starts the sync server's stand-in and points the app's sync server setting at it as the
     * start command does: after the settings were loaded, and saved, so that later loads keep it.
     */
    public static SyncServer server(File folder) throws Exception {
        SyncServer server = SyncServer.start(folder);
        ParoleSettings settings = ParoleSettings.instance;
        settings.application = RuntimeEnvironment.getApplication();    // this test's application, not an earlier one
        settings.load();
        settings.syncServer.setValue(server.getAddress());
        settings.save();
        return server;
    }

    /** A new install set up from the launcher; returns the start screen that follows (the video list). */
    public static ActivityVideoList setUp() throws Exception {
        return follow(setUpMain(), ActivityVideoList.class);
    }

    /** The same, up to the start screen that the setup hands on to (ActivityMain, with the main menu), drawn. */
    public static ActivityMain setUpMain() throws Exception {
        UnlockVault.newProcess();
        FileTestSupport.reset();    // the settings of the sync and the export too
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(app)).setup().get();
        StartVault.draw(main);
        ActivitySetup2a setup = follow(main, ActivitySetup2a.class);
        GeheimEingabe input = (GeheimEingabe) setup.getFragmentManager().findFragmentById(R.id.nf_parole);
        input.getPasswordField().setText(PASSWORD);
        ((EditText) input.getView().findViewById(IdRes.pe_paroleConfirm)).setText(PASSWORD);
        setup.findViewById(R.id.asf_btnStart).performClick();
        idle();
        main = follow(setup, ActivityMain.class);
        StartVault.draw(main);
        return main;
    }

    /** From the start to the tree editor: back from the video list, the start screen's "Tree" button. */
    public static ActivityClassic tree() throws Exception {
        setUp().finish();
        ((LineButton) main.getFragmentManager().findFragmentById(R.id.am_btn_admin)).getView().performClick();
        idle();
        return follow(main, ActivityClassic.class);
    }

    /** The tree editor as a user opens it from a screen: the title bar's icon, then "admin" in the navigation. */
    public static ActivityClassic tree(ParoleActivity from) {
        from.getIconView().performClick();
        idle();
        ((LineButton) from.getFragmentManager().findFragmentById(R.id.an_btn_admin)).getView().performClick();
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        return follow(from, ActivityClassic.class);
    }

    /**
     * What a new process builds again and the test process keeps from an earlier test: the file
     * handler's state (a file asked for, the plugin manager that holds the earlier test's
     * application..., the stack), the video list, and the settings kept in memory only (the saved ones load from this test's empty
     * preferences).
     */
    static void newProcess() throws Exception {
        for (Field field : BaumHandler.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(BaumHandler.instance, Array.get(Array.newInstance(field.getType(), 1), 0));
            }
        }
        for (Field field : ParoleSettings.class.getFields()) {
            Object entry = field.get(ParoleSettings.instance);
            if ((entry instanceof PreferenceStore.PreferenceEntry) && !((PreferenceStore.PreferenceEntry<?>) entry).persistent)
                ((PreferenceStore.PreferenceEntry<?>) entry).resetToDefault();
        }
        BaumHandler.instance.attachCache.clear();
        forget(VideoList.class, "instance", null);
        forget(VideoList.class, "appContext", null);
    }

    private static void forget(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The screens are paused and stopped, as when the user leaves them (the app saves on pause). */
    public static void leave(Activity... screens) {
        android.app.Instrumentation instrumentation = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        for (Activity screen : screens) {
            instrumentation.callActivityOnPause(screen);
            instrumentation.callActivityOnStop(screen);
        }
        idle();
    }

    /**
     * The app left and started again in a new process: the open screens are paused and stopped as
     * on leaving the app (which saves), the process-wide objects are made anew, the launcher starts
     * ActivityMain, and the unlock screen, when it asks (from ActivityMain or, for a file that
     * opened locked, from the video list), gets the password. Returns the video list.
     */
    public static ActivityVideoList restart(Activity... open) throws Exception {
        ActivityMain main = launch(open);
        Intent next = StartVault.next(main);
        assertNotNull(next);
        if (unlock(main, next)) {
            StartVault.draw(main);
            next = StartVault.next(main);
        }
        assertEquals(ActivityVideoList.class.getName(), next.getComponent().getClassName());
        return unlocked(Robolectric.buildActivity(ActivityVideoList.class, next).setup().get());
    }

    /**
     * The same after the process ended as Android ends it: the screens paused and stopped (the app
     * saves at pause), its sync stopped, then its objects dropped with nothing saved after.
     */
    public static ActivityVideoList restartEnded(Activity... open) throws Exception {
        leave(open);
        BaumHandler.instance.stopSync(false);
        newProcess();   // the handler forgets the open file, so the new process's reset saves none of it
        return restart();
    }

    /** The video list given the password when its lock check asks for it. */
    public static ActivityVideoList unlocked(ActivityVideoList list) {
        idle();
        if (unlock(list, shadowOf(list).peekNextStartedActivity()))
            shadowOf(list).getNextStartedActivity();
        return list;
    }

    /** The same up to the start screen that the launcher starts in the new process, drawn. */
    public static ActivityMain launch(Activity... open) throws Exception {
        leave(open);
        UnlockVault.newProcess();
        newProcess();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(RuntimeEnvironment.getApplication())).setup().get();
        StartVault.draw(main);
        return main;
    }

    /** When next is the unlock screen that host started: the password typed there, host given its result. */
    private static boolean unlock(Activity host, Intent next) {
        if ((next == null) || !ActivityB38Create.class.getName().equals(next.getComponent().getClassName()))
            return false;
        ActivityB38Create screen = Robolectric.buildActivity(ActivityB38Create.class, next).setup().get();
        ((GeheimEingabe) screen.getFragmentManager().findFragmentById(R.id.b38d_parole)).getPasswordField().setText(PASSWORD);
        screen.findViewById(R.id.b38d_btnUnlock).performClick();
        idle();
        shadowOf(host).receiveResult(next, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return true;
    }

    /**
     * From the video list, a second file as a user makes it: the navigation's "Change file", Add, its
     * folder (its place in the folder list; -1 keeps the one offered), name and password (keys on the
     * fly: the generator left without a choice), added to the master or not, Publish unticked; the
     * new file opens.
     * Returns the video list that follows.
     */
    public static ActivityVideoList secondFile(ActivityVideoList list, int folder, String name, String password, boolean toMaster) {
        navi(list, R.id.an_btn_changeFile);
        leave(list);
        ActivityChangeFile change = follow(list, ActivityChangeFile.class);
        assertTrue(shadowOf(change).clickMenuItem(R.id.menuItem_add));
        leave(change);
        ActivityCreateFile create = follow(change, ActivityCreateFile.class);
        shadowOf(create).receiveResult(StartVault.next(create), Activity.RESULT_CANCELED, null);
        if (folder >= 0)
            ((Spinner) create.findViewById(R.id.nf_dir)).setSelection(folder);
        ((EditText) create.findViewById(R.id.nf_name)).setText(name);
        ((GeheimEingabe) create.getFragmentManager().findFragmentById(R.id.nf_parole)).setText(password);
        ((CheckBox) create.findViewById(R.id.nf_addToMaster)).setChecked(toMaster);
        ((CheckBox) create.findViewById(R.id.nf_publish)).setChecked(false);
        create.findViewById(R.id.nf_btn_nok).performClick();
        idle();
        leave(create);
        ActivityMain main = follow(create, ActivityMain.class);
        StartVault.draw(main);
        leave(main);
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

    /** The launcher again and, in the main screen's drawer (menu "navigate"), the button given. */
    public static ActivityMain drawer(int button) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, StartVault.launcher(RuntimeEnvironment.getApplication())).setup().get();
        StartVault.draw(main);
        StartVault.next(main);
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuItem_navigate));
        idle();
        ((LineButton) main.getFragmentManager().findFragmentById(button)).getView().performClick();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the screen, the file hub's button (there is one for each screen the hub opens); the screen it starts. */
    public static <T extends Activity> T hub(Activity screen, int button, Class<T> type) {
        navi(screen, R.id.an_btn_fileSettings);
        ActivityFileVerwaltung hub = follow(screen, ActivityFileVerwaltung.class);
        hub.getFragmentManager().findFragmentById(button).getView().performClick();
        leave(hub);    // covered by the screen it opens, as on a phone (its lock check stops)
        return follow(hub, type);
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
