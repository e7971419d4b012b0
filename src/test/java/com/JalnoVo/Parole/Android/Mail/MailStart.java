package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Attach.ActivityAttachBrowser;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.File.ActivityCreateMailIdentity;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnotenEdit;
import com.JalnoVo.Video.R;

/**
 * Shared steps of the mail part's tests from the start (FromStart): the phone's contacts, the
 * navigation, and the mail identity made through its screen.
 */
final class MailStart {

    private MailStart() {
    }

    /** The phone's contacts (Ann, Bea, Cid, Dan and Eve, an e-mail address each), readable by the app. */
    static void contacts() {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Opens the navigation from the title bar's icon and presses the button id, which must be enabled. */
    static void navi(Activity screen, int id) {
        View button = naviButton(screen, id);
        assertTrue(screen.getResources().getResourceEntryName(id) + " enabled", button.isEnabled());
        button.performClick();
        FromStart.idle();
    }

    /** Opens the navigation from the title bar's icon; its button id. */
    static View naviButton(Activity screen, int id) {
        while (StartVault.next(screen) != null)
            ;   // what the screen started before (the video list starts the about screen on a new install)
        screen.findViewById(IdRes.tb_icon).performClick();
        FromStart.idle();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Navigation "Address book": the phone's contacts imported, the ones named chosen (an address
     * typed into the search field, which makes it a contact and chooses it) and Commit pressed,
     * which makes one mail to them in the mail folder (none when no one is chosen).
     */
    static void commitMail(Activity screen, String... names) throws InterruptedException {
        navi(screen, R.id.an_btn_adressbuch);
        ActivityReceivers book = FromStart.follow(screen, ActivityReceivers.class);
        assertTrue(shadowOf(book).clickMenuItem(R.id.menuItem_importContacts));
        FromStart.waitFor("contacts", () -> rowOf(layout(book), R.id.eiz_name, "Eve", R.id.eiz_statusSoll) != null);
        for (String name : names) {
            if (name.contains("@")) {
                EditText search = book.findViewById(IdRes.tb_input);
                search.setText(name);
                search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                search.setText("");
                String local = name.substring(0, name.indexOf('@'));
                FromStart.waitFor(local + " chosen", () -> {
                    View mark = rowOf(layout(book), R.id.eiz_name, local, R.id.eiz_statusSoll);
                    return mark != null && ((ImageFitView) mark).getDrawable().getLevel() > 0;
                });
            } else
                rowOf(layout(book), R.id.eiz_name, name, R.id.eiz_statusSoll).performClick();
        }
        assertTrue(shadowOf(book).clickMenuItem(R.id.menuItem_commit));
        FromStart.waitFor("committed", book::isFinishing);
        FromStart.leave(book);
    }

    /** Navigation "Mail box": the mail in the row given opened in its editor. */
    static ActivityEasyKnotenEdit edit(Activity screen, int row) {
        navi(screen, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(screen, ActivityMailMain.class);
        layout(box);
        ((View) box.listView.getItems().getViewAt(row)).findViewById(R.id.cz_inner).performClick();
        FromStart.leave(box);
        return FromStart.follow(box, ActivityEasyKnotenEdit.class);
    }

    /** Navigation "Mail box": the mail in the row given opened in its editor and sent. */
    static void send(Activity screen, int row) throws InterruptedException {
        send(edit(screen, row));
    }

    /** The editor's menu "Send"; returns once the mail is sent. */
    static void send(ActivityEasyKnotenEdit edit) throws InterruptedException {
        assertTrue("Send offered", pick(edit, "Send"));
        FromStart.waitFor("sent", () -> shadowOf(edit).getResultCode() == 348);
        FromStart.leave(edit);
    }

    /** The editor's menu "Add field": label and value typed into its dialog, OK. */
    static void addField(Activity edit, String label, String value) {
        assertTrue(pick(edit, "Add field"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.afd_label)).setText(label);
        ((EditText) dialog.findViewById(R.id.afd_content)).setText(value);
        dialog.findViewById(R.id.afd_ok).performClick();
        FromStart.idle();
    }

    /** The screen's menu as the menu key drops it down: the line titled title tapped; whether it was enabled. */
    static boolean pick(Activity screen, String title) {
        screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        FromStart.idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ViewGroup lines = menu.findViewById(IdRes.tbd_main);
        for (int i = 0; i < lines.getChildCount(); i++) {
            TextView label = lines.getChildAt(i).findViewById(IdRes.tbl_label);
            if (title.contentEquals(label.getText())) {
                boolean enabled = label.isEnabled();
                label.performClick();
                menu.dismiss();
                FromStart.idle();
                return enabled;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    /** "Sync now" in the tree (navigation "admin"); returns once the app said "Synchronized". */
    static void sync(Activity screen) throws Exception {
        FromStart.navi(screen, R.id.an_btn_admin);
        ActivityClassic tree = FromStart.follow(screen, ActivityClassic.class);
        // a sync that left unsent mail sends it in the background; its end is waited for, as the
        // sync indicator shows it to the user
        java.lang.reflect.Field holder = ParoleActivity.class.getDeclaredField("taskHolder");
        holder.setAccessible(true);
        java.lang.reflect.Method pending = holder.getType().getMethod("hasPending");
        pending.setAccessible(true);
        FromStart.waitFor("background send", () -> {
            try { return !(Boolean) pending.invoke(holder.get(null)); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        });
        ShadowToast.reset();
        assertTrue(shadowOf(tree).clickMenuItem(R.id.menuItem_instantSync));
        String synced = tree.getString(R.string.repl_msg_synced);
        FromStart.waitFor("synced", () -> ShadowToast.showedToast(synced));
        tree.finish();
        FromStart.leave(tree);
    }

    /**
     * Navigation "Mail" on a file without identity: the identity screen publishes the file on the
     * first Create and makes the identity named name on the second.
     */
    static void identity(Activity screen, String name) throws Exception {
        navi(screen, R.id.an_btn_mail);
        ActivityCreateMailIdentity create = FromStart.follow(screen, ActivityCreateMailIdentity.class);
        ((EditText) create.findViewById(R.id.acmi_name)).setText(name);
        create.findViewById(R.id.acmi_btnCreate).performClick();
        FromStart.waitFor("published", () -> ParoleActivity.currentMaster.getActiveList() != null);
        create.findViewById(R.id.acmi_btnCreate).performClick();
        String created = create.getString(R.string.acmi_msg_identityCreated);
        FromStart.waitFor("identity", () -> created.equals(ShadowToast.getTextOfLatestToast()));
        FromStart.leave(create);
    }

    /** Measures and lays out the screen's window as a phone's screen, so that lists make their rows. */
    static View layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        FromStart.idle();
        return root;
    }

    /**
     * The text of the row's view id as the screen draws it: inside the row, and drawn in dark
     * pixels where it shows (a picture of the window, @GraphicsMode NATIVE).
     */
    static String drawn(Activity screen, View row, int id) {
        AutoSizeText text = row.findViewById(id);
        Rect shown = new Rect(), inRow = new Rect();
        String name = screen.getResources().getResourceEntryName(id);
        assertTrue(name + " shown", text.getGlobalVisibleRect(shown) && row.getGlobalVisibleRect(inRow));
        assertTrue(name + " inside its row", shown.height() > 0 && inRow.contains(shown));
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        int dark = 0;
        for (int x = shown.left; x < shown.right; x++)
            for (int y = shown.top; y < shown.bottom; y++)
                if (Color.luminance(picture.getPixel(x, y)) < 0.4f)
                    dark++;
        assertTrue(name + " drawn", dark > 0);
        return text.getText().toString();
    }

    /** The view id of the row that shows name in the list below view, or null. */
    static View rowOf(View view, int nameId, String name, int id) {
        if ((view.getId() == nameId) && (view instanceof AutoSizeText) && name.contentEquals(((AutoSizeText) view).getText())) {
            while (view.findViewById(id) == null)
                view = (View) view.getParent();
            return view.findViewById(id);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) view).getChildAt(i), nameId, name, id);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Types url into the browser's address field and goes there. */
    static void go(ActivityAttachBrowser browser, String url) {
        EditText field = browser.findViewById(IdRes.tb_input);
        if (field == null || !field.isShown())
            field = browser.findViewById(R.id.aab_url);
        field.setText(url);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        FromStart.idle();
    }

    /** The start that the app goes to after an import: ActivityMain, which starts the video list. */
    static ActivityVideoList home(ActivityAttachBrowser browser) {
        ActivityMain main = FromStart.follow(browser, ActivityMain.class);
        StartVault.draw(main);
        return FromStart.follow(main, ActivityVideoList.class);
    }

    /** The phone's contacts provider: e-mail rows of Ann, Bea, Cid, Dan and Eve (no photos). */
    static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                String[] names = {"Ann", "Bea", "Cid", "Dan", "Eve"};
                for (int i = 0; i < names.length; i++)
                    rows.addRow(new Object[] {i + 1, names[i].toLowerCase(), names[i], null, names[i].toLowerCase() + "@example.org", 1, null, i + 1});
            }
            return rows;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
