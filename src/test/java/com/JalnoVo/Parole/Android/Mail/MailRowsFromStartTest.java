package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnotenEdit;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/** The mail screens' rows from the start: the status screen's, the address book's, and the Local list's after a restart. */
@RunWith(RobolectricTestRunner.class)
public class MailRowsFromStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncServer server;

    @Before
    public void start() throws Exception {
        StartVault.reset();
        server = FromStart.server(tmp.newFolder("server"));
        MailStart.contacts();
    }

    @After
    public void stop() {
        StartVault.reset();
        server.stop();
        ParoleSettings.instance.syncServer.resetToDefault();
        ParoleSettings.instance.save();
    }

    /**
     * A mail to Bea and a typed address, sent with its text: its status screen (mail box, the mail,
     * its status button) draws a row for each receiver, its status, sender and receiver readable.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statusScreenRowsShowTheirReceivers() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Tom Sand");
        MailStart.commitMail(list, "Bea", "ola.lund@fjell.test");
        ActivityEasyKnotenEdit edit = MailStart.edit(list, 0);
        MailStart.addField(edit, "Text", "Boat at dawn");
        MailStart.send(edit);

        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        MailStart.rowOf(MailStart.layout(box), R.id.cz_inhalt1, "Boat at dawn", R.id.cz_inner).performClick();
        ActivityEasyKnoten mail = FromStart.follow(box, ActivityEasyKnoten.class);
        MailStart.layout(mail).findViewById(R.id.msv_btnVersand).performClick();
        ActivityMail status = FromStart.follow(mail, ActivityMail.class);
        MailStart.layout(status);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < status.mailControl.listView.getItems().getCount(); i++) {
            View row = (View) status.mailControl.listView.getItems().getViewAt(i);
            rows.add(MailStart.drawn(status, row, R.id.vz_zeile1).split(" ")[0] + " " + MailStart.drawn(status, row, R.id.vz_zeile2)
                    + " " + MailStart.drawn(status, row, R.id.vz_zeile3));
        }
        java.util.Collections.sort(rows);
        assertEquals("[Sent Me Bea, Sent Me ola.lund]", rows.toString());
    }

    /**
     * Address book with the phone's contacts imported: each row draws its name and address, and
     * "Nothing found" shows only while the list is empty (a search that finds no one); a tap on a
     * row chooses it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addressBookRowsAreReadableAndChosenByATap() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Tom Sand");
        MailStart.navi(list, R.id.an_btn_adressbuch);
        ActivityReceivers book = FromStart.follow(list, ActivityReceivers.class);
        assertTrue(shadowOf(book).clickMenuItem(R.id.menuItem_importContacts));
        FromStart.waitFor("contacts", () -> MailStart.rowOf(MailStart.layout(book), R.id.eiz_name, "Eve", R.id.eiz_statusSoll) != null);
        View root = MailStart.layout(book);
        View empty = book.findViewById(R.id.el_leer);
        assertFalse("no 'Nothing found' over the rows", empty.isShown());
        for (String name : new String[] {"Ann", "Cid", "Eve"}) {
            View row = (View) MailStart.rowOf(root, R.id.eiz_name, name, R.id.eiz_scrolling).getParent();
            assertEquals(name, MailStart.drawn(book, row, R.id.eiz_name));
            assertEquals(name.toLowerCase() + "@example.org", MailStart.drawn(book, row, R.id.eiz_zusatz));
        }

        View cid = MailStart.rowOf(root, R.id.eiz_name, "Cid", R.id.eiz_scrolling);
        Rect at = new Rect();
        cid.getGlobalVisibleRect(at);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        FromStart.idle();
        ImageFitView chosen = (ImageFitView) MailStart.rowOf(MailStart.layout(book), R.id.eiz_name, "Cid", R.id.eiz_statusSoll);
        assertTrue("Cid chosen by the tap", chosen.getDrawable().getLevel() > 0);

        EditText search = book.findViewById(IdRes.tb_input);
        search.setText("nobody here");
        FromStart.idle();
        assertTrue("'Nothing found' for a search without hits", MailStart.layout(book).findViewById(R.id.el_leer).isShown());
    }

    /**
     * A sent mail's reply written but not sent, its row in Local tapped (chosen and opened): the
     * row keeps the plain background, not the one of unread mail.
     */
    @Test
    public void localRowTappedIsNotShownUnread() throws Exception {
        ActivityVideoList list = (ActivityVideoList) replyToASentMail()[3];
        MailStart.navi(list, R.id.an_btn_mailLocal);
        ActivityMailLocal local = FromStart.follow(list, ActivityMailLocal.class);
        View row = MailStart.layout(local).findViewById(R.id.cz_inner);
        row.performClick();
        MailStart.layout(local);
        assertEquals("not shown unread", R.drawable.easy_thread_zeile_background, shadowOf(row.getBackground()).getCreatedFromResId());
    }

    /**
     * A sent mail's reply written but not sent, then the app started again in a new process and
     * unlocked: the navigation's Local is enabled and lists the reply with its text.
     */
    @Test
    public void localListsTheUnsentReplyAfterARestart() throws Exception {
        Activity[] open = replyToASentMail();
        MailStart.addField((ActivityEasyKnotenEdit) open[0], "", "Which pier?");

        ActivityVideoList list = FromStart.restart(open);
        MailStart.navi(list, R.id.an_btn_mailLocal);
        ActivityMailLocal local = FromStart.follow(list, ActivityMailLocal.class);
        assertEquals("the unsent reply is listed in Local", 1, local.listView.getItems().getCount());
        assertEquals("Which pier?", ((AutoSizeText) MailStart.layout(local).findViewById(R.id.cz_inhalt1)).getText().toString());
    }

    /** From the start: a mail to Dan sent, opened from the mail box and "Add" tapped; the reply's editor, that mail, the box and the list. */
    private static Activity[] replyToASentMail() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Tom Sand");
        MailStart.commitMail(list, "Dan");
        MailStart.send(list, 0);
        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        ((View) MailStart.layout(box).findViewById(R.id.cz_inner)).performClick();
        ActivityEasyKnoten sent = FromStart.follow(box, ActivityEasyKnoten.class);
        assertTrue(shadowOf(sent).clickMenuItem(R.id.menuItem_add));
        return new Activity[] { FromStart.follow(sent, ActivityEasyKnotenEdit.class), sent, box, list };
    }
}
