package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.StartVault;

/**
 * Shared set-up of the mail part's tests: a vault made as the setup makes it and opened by
 * BaumHandler as the app's current file (currentMaster), with its own identity; people are
 * credentials in the contacts folder (slot 19), conversations live in the mail folder (slot 28).
 */
public final class MailVault {

    private MailVault() {
    }

    /** Opens a new vault as the current file; identity null leaves it without one. */
    public static SyncVault open(String name, String identity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = StartVault.setUp(app, name + ".parole", null);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new NoContacts());
        BaumHandler.instance.initialize(app);
        BaumHandler.instance.open(path, null, 0, true, true);
        SyncVault vault = ParoleActivity.currentMaster;
        if (identity != null)
            vault.operations.register(person(vault, identity));
        BaumHandler.instance.refreshState();
        return vault;
    }

    /** Saves and closes the current file (statics outlive a test). */
    static void close() {
        BaumHandler.instance.shutdown();
    }

    /** Runs the main looper until done holds (background jobs post their ends there), at most 10 s. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        ShellVault.waitFor(what, done);
    }

    /** A plain app screen from which the tests start the mail screens, as the app's screens do. */
    static ParoleActivity host() {
        return Robolectric.buildActivity(ParoleActivity.class).setup().get();
    }

    /** Runs the screen that host started last (it must be screen) to resumed. */
    static <T extends Activity> ActivityController<T> next(ParoleActivity host, Class<T> screen) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Starts screen as the app calls it: ParoleActivity.startCall with its argument. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, Object argument) {
        ParoleActivity host = host();
        host.startCall(screen, argument);
        return next(host, screen);
    }

    static <T extends Activity> T call(Class<T> screen, Object argument) {
        return start(screen, argument).get();
    }

    /** Measures and lays out the screen's window as a phone's screen, so that lists make their rows. */
    static View layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /** The phone's contacts, empty (Robolectric has no contacts provider). */
    static final class NoContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    static Credential person(SyncVault vault, String address) throws Exception {
        return new Credential(new CardFactory(vault).getFolder(19), address, false);
    }

    /** The person in the contacts folder whose address contains address, or null. */
    static Credential find(SyncVault vault, String address) {
        for (Knoten k : new CardFactory(vault).getFolder(19).getChildren())
            if ((k instanceof Credential) && (((Credential) k).getSharedLabel() != null) && ((Credential) k).getSharedLabel().contains(address))
                return (Credential) k;
        return null;
    }

    /** A conversation in the mail folder, as ParoleActivity.startMail makes it, with these receivers. */
    static MailConversation conversation(SyncVault vault, Credential... to) {
        MailConversation mail = new MailConversation(new CardFactory(vault).getFolder(28));
        for (Credential c : to)
            mail.addKey(c);
        return mail;
    }
}
