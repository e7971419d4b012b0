package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LineButton;
import com.JalnoVo.Parole.Android.Attach.ActivityAttachBrowser;
import com.JalnoVo.Parole.Android.File.ActivityFileVerwaltung;
import com.JalnoVo.Parole.Android.File.ActivityMailSettings;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.ItemData;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.ReportChannel;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.ViewIds;
import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.ActivityPreferencesParole;
import com.JalnoVo.Parole.Android.ClassicTreeTest;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnotenEdit;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

import app.hydrate.BlockFileStore;
import app.hydrate.ObjectDomain;
import app.hydrate.StringCodecs;
import util.core.FileNames;

import syncserver.SyncServer;

/** The mail jobs from the start: a new install with the sync server's stand-in and the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class MailFromStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File serverFolder;
    private SyncServer server;

    @Before
    public void start() throws Exception {
        StartVault.reset();   // the settings of this test's application, which FromStart.server saves
        serverFolder = tmp.newFolder("server");
        server = FromStart.server(serverFolder);
        MailStart.contacts();
    }

    @After
    public void stop() {
        StartVault.reset();
        server.stop();
        ParoleSettings.instance.syncServer.resetToDefault();
        ParoleSettings.instance.save();
    }

    /** The conversations in the vault's mail folder (slot 28). */
    private static MailConversation[] mails() {
        return mails(ParoleActivity.currentMaster);
    }

    private static MailConversation[] mails(SyncVault vault) {
        return new CardFactory(vault).getFolder(28).getChildren().stream()
                .filter(k -> k instanceof MailConversation).toArray(MailConversation[]::new);
    }

    /**
     * Each mail of the vault by its messages' receivers, "+" for a sent one, then ":" and the text
     * of the content it holds: "Ann+:Ferry Bea+:Ferry | Cid | ". The content is sealed with the
     * device's own key, which a copy off the device names but lacks: there it is opened with the
     * device's key of that name.
     */
    private static String messages(SyncVault vault) throws ReflectiveOperationException {
        StringBuilder out = new StringBuilder();
        for (MailConversation mail : mails(vault)) {
            for (ReportChannel message : mail.getMessageArray()) {
                String text = "";
                if (message.getPrimaryEntry() != null) {
                    StringCodecs<ItemData> sealed = message.getPrimaryEntry().getEntries();
                    if (sealed.getToken() == null) {
                        java.lang.reflect.Field named = StringCodecs.class.getDeclaredField("tokenId"), token = StringCodecs.class.getDeclaredField("token");
                        named.setAccessible(true);
                        token.setAccessible(true);
                        ObjectDomain device = ParoleActivity.currentMaster.getDomain();
                        token.set(sealed, device.refTo(device.keyOf((java.util.UUID) named.get(sealed))).get());
                    }
                    ItemData body = sealed.get();
                    text = body == null ? "" : body.getEdits().get(0).getValue();
                }
                out.append(message.getMainEntry() == null ? "?" : message.getMainEntry().getTitle()).append(message.hasReports() ? "+" : "")
                        .append(text.isEmpty() ? " " : ":" + text + " ");
            }
            out.append("| ");
        }
        return out.toString();
    }

    /**
     * The navigation's mail boxes open for the setup's vault once it has an identity; in the address
     * book the phone's contacts are imported, a Commit with none chosen makes no mail, Ann and Cid
     * chosen make one; the mail box lists it, its editor gets a text (menu "Add field"), whose Send
     * is refused while the text is emptied, and sends it to both with the text; sent, it stays in
     * the mail box. A reply to it ("Add") is listed in Local while unsent; sent with its text (a
     * field without a label), it is kept beside its mail, knowing the mail it answers, and Local has
     * no open thread left.
     */
    @Test
    public void mailIsSentAndItsReplyIsLocalUntilSent() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        assertEquals(0, box.listView.getItems().getCount());

        MailStart.commitMail(list);
        assertEquals(0, mails().length);
        MailStart.commitMail(list, "Ann", "Cid");
        assertEquals(1, mails().length);
        MailConversation mail = mails()[0];
        assertEquals(2, mail.collectRecipients().length);
        ActivityEasyKnotenEdit edit = MailStart.edit(list, 0);
        MailStart.addField(edit, "Text", "Ferry leaves at nine from pier four");
        EditText text = ClassicTreeTest.editor(edit.getFragmentManager().findFragmentById(R.id.ek_knotenFelder).getView());
        text.setText("");
        assertFalse("no text, no Send", MailStart.pick(edit, "Send"));
        text.setText("Ferry leaves at nine from pier four");
        MailStart.send(edit);
        for (Credential to : mail.collectRecipients()) {
            assertTrue(to.getTitle() + " sent", mail.reportFor(to).hasReports());
            assertEquals(to.getTitle() + "'s message", "Ferry leaves at nine from pier four",
                    mail.reportFor(to).getPrimaryEntry().getEntries().get().getEdits().get(0).getValue());
        }
        assertEquals("Ferry leaves at nine from pier four", mail.getTagList().get(0).getName());

        MailStart.navi(list, R.id.an_btn_mailBox);
        box = FromStart.follow(list, ActivityMailMain.class);
        assertEquals("the sent mail stays in the mail box", 1, box.listView.getItems().getCount());
        MailStart.layout(box);
        ((View) box.listView.getItems().getViewAt(0)).findViewById(R.id.cz_inner).performClick();
        ActivityEasyKnoten sent = FromStart.follow(box, ActivityEasyKnoten.class);
        assertTrue(shadowOf(sent).clickMenuItem(R.id.menuItem_add));
        ActivityEasyKnotenEdit reply = FromStart.follow(sent, ActivityEasyKnotenEdit.class);
        MailStart.navi(list, R.id.an_btn_mailLocal);
        ActivityMailLocal local = FromStart.follow(list, ActivityMailLocal.class);
        assertEquals("the unsent reply is listed in Local", 1, local.listView.getItems().getCount());
        assertSame(mails()[1], local.listView.getItems().getDataSet().get(0));

        MailStart.addField(reply, "", "Can we take bikes on board?");
        MailStart.send(reply);
        assertEquals("Can we take bikes on board?", mails()[1].getTagList().get(0).getName());
        assertEquals("the reply is listed too", 2, mails().length);
        assertFalse("no open thread", MailStart.naviButton(list, R.id.an_btn_mailLocal).isEnabled());
        assertSame("the reply knows its mail", mail, mails()[1].findParent());
    }

    /** A sent mail's "Forward" opens the forward, a new mail, in the editor, which offers its fields to edit. */
    @Test
    public void forwardOfASentMailCanBeEdited() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        MailStart.commitMail(list, "Ann");
        ActivityEasyKnotenEdit edit = MailStart.edit(list, 0);
        MailStart.addField(edit, "Text", "Ferry leaves at nine");
        MailStart.send(edit);

        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        MailStart.layout(box);
        ((View) box.listView.getItems().getViewAt(0)).findViewById(R.id.cz_inner).performClick();
        ActivityEasyKnoten sent = FromStart.follow(box, ActivityEasyKnoten.class);
        assertTrue("Forward offered", MailStart.pick(sent, "Forward"));
        ActivityEasyKnotenEdit forward = FromStart.follow(sent, ActivityEasyKnotenEdit.class);
        MailStart.layout(forward);
        assertEquals("the forward is a new mail", 2, mails().length);
        assertEquals("its editor offers Add field", View.VISIBLE, forward.findViewById(R.id.kfv_btnAddField).getVisibility());
    }

    /**
     * Mails to Ann and Bea and to Cid, put on the server by "Sync now"; the first, given a text,
     * sent and synced again. The server's copy, read from its file, has the first mail sent, each
     * message with its sent record and its content, to Ann and Bea, and the second to Cid. A change
     * made there to both comes back with the next sync and the device's mails stay so: the first
     * shows its text, its messages "Sent", also after a sync with nothing changed and after a
     * restart and a further sync.
     */
    @Test
    public void sentMailKeepsItsStateAndReceiversThroughTheServer() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Ola Berg");
        MailStart.commitMail(list, "Ann", "Bea");
        MailStart.commitMail(list, "Cid");
        MailStart.sync(list);
        ActivityEasyKnotenEdit edit = MailStart.edit(list, 0);
        MailStart.addField(edit, "Text", "Ferry at nine");
        MailStart.send(edit);
        MailStart.sync(list);
        SyncVault device = ParoleActivity.currentMaster;
        String sent = messages(device);
        assertEquals("Ann+:Ferry at nine Bea+:Ferry at nine | Cid | ", sent);
        File file = new File(serverFolder, "vaults/" + FileNames.format(device.getOrCreateUuid(), false) + ".parole");
        ParoleMessage copy = new ParoleMessage(BlockFileStore.openFile(file.getPath()));
        assertEquals(sent, messages(ParoleMessage.entityFromMessage(copy)));
        copy.unloadAll();

        synchronized (server) { // as the server's own requests change it (a pending send may be under way)
            for (MailConversation mail : mails(server.getVault(device.getOrCreateUuid())))
                mail.setTitle("Read on the tablet");
        }
        MailStart.sync(list);
        assertEquals("Read on the tablet", mails()[0].getTitle());
        assertEquals(sent, messages(device));
        assertEquals("Sent Sent | Ferry at nine", shown(list));

        MailStart.sync(list);
        assertEquals(sent, messages(device));
        list = FromStart.restart(list);
        MailStart.sync(list);
        assertEquals(sent, messages(ParoleActivity.currentMaster));
        assertEquals("Sent Sent | Ferry at nine", shown(list));
    }

    /**
     * The process ended as Android ends it (screens paused and stopped, nothing saved after): a
     * draft to Vera with a field, and a mail to Uwe and Wanda left in its editor with its text.
     * Started again, the editor holds the text and Send sends it to both; the draft gets a second
     * field there. Ended and started once more, both receivers read sent with the text, and the
     * draft shows both fields.
     */
    @Test
    public void mailSentAfterARestartIsKeptOverTheNext() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Tom Sand");
        MailStart.commitMail(list, "vera@harbor.test");
        ActivityEasyKnotenEdit draft = MailStart.edit(list, 0);
        MailStart.addField(draft, "Text", "Rent is due on the third");
        draft.onBackPressed();
        FromStart.leave(draft);
        MailStart.commitMail(list, "uwe@harbor.test", "wanda@harbor.test");
        ActivityEasyKnotenEdit edit = open(list, "Me, uwe, wanda");
        MailStart.addField(edit, "Text", "Keys are under the blue flowerpot");

        list = FromStart.restartEnded(edit, list);
        edit = open(list, "Me, uwe, wanda");
        assertEquals("[Keys are under the blue flowerpot]", values(edit).toString());
        MailStart.send(edit);
        draft = open(list, "Me, vera");
        MailStart.addField(draft, "Place", "Account ends in 4471");
        draft.onBackPressed();
        FromStart.leave(draft);
        assertEquals("[Rent is due on the third, Account ends in 4471]", values(open(list, "Me, vera")).toString());

        list = FromStart.restartEnded(list);
        assertEquals("vera | uwe+:Keys are under the blue flowerpot wanda+:Keys are under the blue flowerpot | ", messages(ParoleActivity.currentMaster));
        assertEquals("[Rent is due on the third, Account ends in 4471]", values(open(list, "Me, vera")).toString());
    }

    /** Navigation "Mail box": the draft whose row names people opened in its editor. */
    private static ActivityEasyKnotenEdit open(ActivityVideoList list, String people) {
        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        MailStart.rowOf(MailStart.layout(box), R.id.cz_identities, people, R.id.cz_inner).performClick();
        FromStart.leave(box);
        return FromStart.follow(box, ActivityEasyKnotenEdit.class);
    }

    /** The values that the editor's fields show, blank ones left out. */
    private static java.util.List<String> values(ActivityEasyKnotenEdit edit) {
        java.util.List<String> values = new java.util.ArrayList<>();
        MailStart.layout(edit);
        collect(edit.getFragmentManager().findFragmentById(R.id.ek_knotenFelder).getView(), values);
        values.removeIf(String::isEmpty);
        return values;
    }

    private static void collect(View view, java.util.List<String> values) {
        if (view instanceof EditText)
            values.add(((EditText) view).getText().toString());
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++)
            collect(((ViewGroup) view).getChildAt(i), values);
    }

    /**
     * A mail to Ann and Bea with a text, synced as a draft; on its status screen (Add, address
     * book) Dan is chosen and Bea tapped to Remove (To, Bcc, Remove), Commit, Sync now: the
     * server's copy has Ann and Dan once each, and the mail stays unsent. Sent and synced, then
     * Eve added on its status screen: the next sync puts her on the server's copy, read from its
     * file, once, each message sent with content. Further syncs, a restart and a sync say
     * "Synchronized" and keep it so, and the status screen lists three sent messages.
     */
    @Test
    public void membersAddedAndRemovedOnTheStatusScreenReachTheServer() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Siri Lund");
        MailStart.commitMail(list, "Ann", "Bea");
        ActivityEasyKnotenEdit edit = MailStart.edit(list, 0);
        MailStart.addField(edit, "Text", "Kayaks at ten");
        FromStart.leave(edit);
        MailStart.sync(list);
        edit = MailStart.edit(list, 0);
        MailStart.layout(edit).findViewById(R.id.msv_btnVersand).performClick();
        receivers(FromStart.follow(edit, ActivityMail.class), "Dan", "Bea", "Bea");
        FromStart.leave(edit);
        MailStart.sync(list);
        SyncVault device = ParoleActivity.currentMaster;
        assertEquals("Ann Dan | ", messages(device));
        synchronized (server) {
            assertEquals("Ann Dan | ", messages(server.getVault(device.getOrCreateUuid())));
        }

        MailStart.send(list, 0);
        MailStart.sync(list);
        receivers(status(list, "Kayaks at ten"), "Eve");
        MailStart.sync(list);
        String sent = "Ann+:Kayaks at ten Dan+:Kayaks at ten Eve+:Kayaks at ten | ";
        assertEquals(sent, messages(device));
        File file = new File(serverFolder, "vaults/" + FileNames.format(device.getOrCreateUuid(), false) + ".parole");
        ParoleMessage copy = new ParoleMessage(BlockFileStore.openFile(file.getPath()));
        assertEquals(sent, messages(ParoleMessage.entityFromMessage(copy)));
        copy.unloadAll();

        MailStart.sync(list);
        list = FromStart.restart(list);
        MailStart.sync(list);
        assertEquals(sent, messages(ParoleActivity.currentMaster));
        assertEquals("Sent Sent Sent ", sentWords(status(list, "Kayaks at ten")));
    }

    /** The status screen's Add: in the address book the rows named are tapped, in turn, and Commit pressed. */
    private static void receivers(ActivityMail status, String... taps) throws InterruptedException {
        assertTrue(shadowOf(status).clickMenuItem(R.id.menuItem_add));
        ActivityReceivers book = FromStart.follow(status, ActivityReceivers.class);
        for (String name : taps)
            MailStart.rowOf(MailStart.layout(book), R.id.eiz_name, name, R.id.eiz_statusSoll).performClick();
        assertTrue(shadowOf(book).clickMenuItem(R.id.menuItem_commit));
        FromStart.waitFor("committed", book::isFinishing);
        FromStart.leave(book, status);
    }

    /** The status screen of the mail with text, opened from its row in the mail box. */
    private static ActivityMail status(ActivityVideoList list, String text) {
        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        MailStart.rowOf(MailStart.layout(box), R.id.cz_inhalt1, text, R.id.cz_inner).performClick();
        ActivityEasyKnoten mail = FromStart.follow(box, ActivityEasyKnoten.class);
        MailStart.layout(mail).findViewById(R.id.msv_btnVersand).performClick();
        FromStart.leave(box);
        return FromStart.follow(mail, ActivityMail.class);
    }

    /** The status word of each message that the status screen lists. */
    private static String sentWords(ActivityMail status) {
        MailStart.layout(status);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < status.mailControl.listView.getItems().getCount(); i++) {
            View row = (View) status.mailControl.listView.getItems().getViewAt(i);
            out.append(((AutoSizeText) row.findViewById(R.id.vz_zeile1)).getText().toString().split(" ")[0]).append(' ');
        }
        return out.toString();
    }

    /**
     * The mail with the text "Ferry at nine" as the user finds it: its row in the mail box opened,
     * and its status button's screen, which lists its messages without "No receivers yet": each
     * message's status word ("Sent" before its time), then the text that the mail shows.
     */
    private static String shown(ActivityVideoList list) throws InterruptedException {
        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        MailStart.rowOf(MailStart.layout(box), R.id.cz_inhalt1, "Ferry at nine", R.id.cz_inner).performClick();
        ActivityEasyKnoten mail = FromStart.follow(box, ActivityEasyKnoten.class);
        MailStart.layout(mail).findViewById(R.id.msv_btnVersand).performClick();
        ActivityMail status = FromStart.follow(mail, ActivityMail.class);
        assertFalse("no 'No receivers yet' over its rows", MailStart.layout(status).findViewById(R.id.mc_leer).isShown());
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < status.mailControl.listView.getItems().getCount(); i++) {
            View row = (View) status.mailControl.listView.getItems().getViewAt(i);
            out.append(((AutoSizeText) row.findViewById(R.id.vz_zeile1)).getText().toString().split(" ")[0]).append(' ');
        }
        out.append("| ").append(ClassicTreeTest.editor(mail.getFragmentManager().findFragmentById(R.id.ek_knotenFelder).getView()).getText());
        status.finish();
        FromStart.leave(status, mail, box);
        return out.toString();
    }

    /**
     * A mail marked for the archive (its sender area tapped twice: read, archive) shows the archive
     * panel, whose "+" makes a mail folder in the archive and opens the folder screen, where it is
     * named and made quick; the panel then offers it, it is tapped, and "Run the marks" moves the
     * mail into it, read, out of the mail box.
     */
    @Test
    public void mailIsMovedToTheArchiveFolder() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        MailStart.commitMail(list, "Ann");
        MailConversation mail = mails()[0];
        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        MailStart.layout(box);
        View sender = ((View) box.listView.getItems().getViewAt(0)).findViewById(R.id.mz_flipperSender);
        sender.performClick();
        sender.performClick();
        View panel = box.findViewById(R.id.ac_archiveFolders_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());

        panel.findViewById(R.id.afc_btnAdd).performClick();
        FromStart.idle();
        ActivityMailFolder screen = FromStart.follow(box, ActivityMailFolder.class);
        ((EditText) screen.findViewById(ViewIds.amf_name)).setText("Trips");
        ((CheckBox) screen.findViewById(ViewIds.amf_chkQuick)).setChecked(true);
        screen.findViewById(IdRes.tb_icon).performClick();
        assertTrue(screen.isFinishing());
        FromStart.leave(screen);
        ((android.app.ActivityThread) org.robolectric.RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(box);
        Knoten archive = ParoleActivity.currentMaster.getSlot(34);
        Knoten trips = archive.getFirstChild();
        assertEquals("Trips", trips.getName());
        assertTrue(trips.hasFlag(34));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));   // the panel's opening
        MailStart.layout(box);
        View folders = panel.findViewById(R.id.afc_felderList);
        View tripsRow = null;
        for (int i = 0; i < ((ViewGroup) folders).getChildCount(); i++) {
            TextView name = ((ViewGroup) folders).getChildAt(i).findViewById(R.id.afc_folderName);
            if ((name != null) && "Trips".contentEquals(name.getText()))
                tripsRow = ((ViewGroup) folders).getChildAt(i);
        }
        assertNotNull("the quick folder is offered in the panel", tripsRow);
        float y = (tripsRow.getTop() + tripsRow.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        folders.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        folders.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        FromStart.idle();
        assertTrue(shadowOf(box).clickMenuItem(R.id.menuItem_executeSelected));
        FromStart.waitFor("moved", () -> mail.getParent() == trips);
        assertFalse(mail.isUnread());
        assertEquals(0, mails().length);
    }

    /**
     * A mail to four of the phone's contacts and two typed addresses: its row in the mail box
     * shows them as one group icon, whose click opens the list of their identities, a row of the
     * saved row size each that draws its name and below it a contact's credential's name, a typed
     * one's address; there an identity's white and black list exclude each other.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void identitiesOfAMailAreListedFromItsRow() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        MailStart.commitMail(list, "Ann", "Bea", "Cid", "Dan", "ines.berg@moor.test", "karl.veit@moor.test");
        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        MailStart.layout(box);
        IdentityIcons icons = ((View) box.listView.getItems().getViewAt(0)).findViewById(R.id.mz_iconsOther);
        icons.getChildAt(0).performClick();
        ActivityIdentities identities = FromStart.follow(box, ActivityIdentities.class);
        assertEquals(6, identities.list.getItems().getCount());

        // Ann's white and black list toggles put her into slot 25 or 26, never both
        Credential ann = null;
        for (MailIdentity identity : identities.identityModel.getEntries())
            if ("Ann".equals(identity.getEntry().getTitle()))
                ann = identity.getEntry();
        View root = MailStart.layout(identities);
        View first = (View) identities.list.getItems().getViewAt(0);
        assertEquals(ParoleSettings.instance.zeileSizeIdentity.getValue().intValue(), first.getHeight());
        assertEquals("Ann", MailStart.drawn(identities, first, R.id.eiz_name));
        assertEquals("Ann", MailStart.drawn(identities, first, R.id.eiz_zusatz));
        for (String typed : new String[] {"ines.berg@moor.test", "karl.veit@moor.test"})
            assertEquals(typed, ((AutoSizeText) MailStart.rowOf(root, R.id.eiz_name, typed.split("@")[0], R.id.eiz_zusatz)).getText().toString());
        View white = MailStart.rowOf(root, R.id.eiz_name, "Ann", R.id.eiz_listWhite);
        View black = MailStart.rowOf(root, R.id.eiz_name, "Ann", R.id.eiz_listBlack);
        white.performClick();
        assertTrue(ann.hasSetting(25));
        black.performClick();
        assertTrue(ann.hasSetting(26));
        assertFalse("black replaces white", ann.hasSetting(25));
        black.performClick();
        assertFalse(ann.hasSetting(26));
    }

    /**
     * Address book with the phone's contacts imported, its search field: a text that is no address
     * is not found and makes no contact; two addresses that the server doesn't know become contacts
     * where the book lists its contacts, and Commit makes one mail to both. Reopened, the book
     * lists each contact once, the typed ones too.
     */
    @Test
    public void typedAddressesBecomeContacts() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        MailStart.commitMail(list);
        MailStart.navi(list, R.id.an_btn_adressbuch);
        ActivityReceivers book = FromStart.follow(list, ActivityReceivers.class);
        Knoten contacts = ParoleActivity.currentMaster.getSlot(39);
        int before = contacts.getChildren().size();
        EditText search = book.findViewById(IdRes.tb_input);
        search.setText("no address here");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        String notFound = book.getString(R.string.aumt_notFound);
        FromStart.waitFor("not found", () -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("no contact", before, contacts.getChildren().size());

        search.setText("hanna.holm@fjord.test; olli.berg@fjord.test");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        FromStart.waitFor("contacts", () -> contacts.getChildren().size() == before + 2);
        search.setText("");
        FromStart.waitFor("chosen", () -> chosen(book, "hanna.holm") && chosen(book, "olli.berg"));
        assertTrue(shadowOf(book).clickMenuItem(R.id.menuItem_commit));
        FromStart.waitFor("committed", book::isFinishing);
        assertEquals("hanna.holm, olli.berg", names(mails()[0]));
        FromStart.leave(book);
        MailStart.navi(list, R.id.an_btn_adressbuch);
        View again = MailStart.layout(FromStart.follow(list, ActivityReceivers.class));
        assertEquals("Ann Bea Cid Dan Eve hanna.holm olli.berg", listed(again));
    }

    /**
     * Address book reopened after the phone's contacts were imported and Dan got a mail: each is
     * listed once; a tap on Cid's row and one on Eve's To mark choose them, and Commit makes a
     * mail to both.
     */
    @Test
    public void reopenedAddressBookChoosesContactsByATap() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        MailStart.commitMail(list, "Dan");
        MailStart.navi(list, R.id.an_btn_adressbuch);
        ActivityReceivers book = FromStart.follow(list, ActivityReceivers.class);
        View root = MailStart.layout(book);
        assertEquals("Ann Bea Cid Dan Eve", listed(root));
        MailStart.rowOf(root, R.id.eiz_name, "Cid", R.id.eiz_scrolling).performClick();
        MailStart.rowOf(root, R.id.eiz_name, "Eve", R.id.eiz_statusSoll).performClick();
        FromStart.idle();
        assertTrue("Cid and Eve chosen", chosen(book, "Cid") && chosen(book, "Eve"));
        assertTrue(shadowOf(book).clickMenuItem(R.id.menuItem_commit));
        FromStart.waitFor("committed", book::isFinishing);
        assertEquals("[Cid, Eve, Dan]", java.util.Arrays.stream(mails()).map(MailFromStartTest::names).sorted().collect(java.util.stream.Collectors.toList()).toString());
    }

    /** The names of the rows below view, sorted. */
    private static String listed(View view) {
        if (view.getId() == R.id.eiz_name && view instanceof AutoSizeText)
            return ((AutoSizeText) view).getText().toString();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            names.add(listed(((ViewGroup) view).getChildAt(i)));
        names.removeIf(String::isEmpty);
        java.util.Collections.sort(names);
        return String.join(" ", names);
    }

    /** Whether the address book's row of name is marked as a receiver ("To"). */
    private static boolean chosen(ActivityReceivers book, String name) {
        View mark = MailStart.rowOf(MailStart.layout(book), R.id.eiz_name, name, R.id.eiz_statusSoll);
        return mark != null && ((ImageFitView) mark).getDrawable().getLevel() > 0;
    }

    /**
     * A mailto link (the SENDTO intent the manifest takes) handed to the app is taken up when the
     * start screen shows again. With a sent mail and a draft in the mail box, a link to a contact
     * of the address book and an address it doesn't know, with subject and text, makes its own
     * mail to those two and opens it in the thread view; the sent mail stays as it was sent. A
     * link without a valid address makes no mail.
     */
    @Test
    public void mailtoLinkMakesItsOwnMail() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        MailStart.commitMail(list, "Ann", "Cid");
        MailStart.send(list, 0);
        MailStart.commitMail(list, "Bea");
        MailConversation sent = mails()[0];
        String title = sent.getTitle();

        Intent next = mailto("mailto:eve@example.org,gil@trail.test?subject=Canoe%20trip&body=Paddles%20and%20maps");
        assertEquals(ActivityMailThread.class.getName(), next.getComponent().getClassName());
        ActivityMailThread thread = Robolectric.buildActivity(ActivityMailThread.class, next).setup().get();
        assertEquals(3, mails().length);
        MailConversation mail = (MailConversation) ParoleActivity.currentMaster.getCurrent();
        assertEquals("Canoe trip", mail.getTitle());
        assertEquals("Paddles and maps", mail.getTagList().get(0).getName());
        assertEquals("Eve, gil", names(mail));
        assertFalse(thread.isFinishing());
        assertEquals("the sent mail keeps its receivers", "Ann, Cid", names(sent));
        assertEquals("and its title", title, sent.getTitle());

        mailto("mailto:eve.example.org,gil@?subject=Nothing");
        assertEquals("no mail", 3, mails().length);
        assertSame(mail, ParoleActivity.currentMaster.getCurrent());
    }

    /**
     * The start screen given the link: the screen it starts, once it shows again after the video
     * list (which it starts while the link waits).
     */
    private static Intent mailto(String uri) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_SENDTO, Uri.parse(uri))).setup().get();
        StartVault.draw(main);
        Intent next = StartVault.next(main);
        if (ActivityVideoList.class.getName().equals(next.getComponent().getClassName())) {
            Robolectric.buildActivity(ActivityVideoList.class, next).setup().get().finish();
            Instrumentation instrumentation = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
            instrumentation.callActivityOnPause(main);
            instrumentation.callActivityOnResume(main);
            FromStart.idle();
            next = StartVault.next(main);
        }
        return next;
    }

    /** The titles of the mail's receivers, sorted. */
    private static String names(MailConversation mail) {
        return java.util.Arrays.stream(mail.collectRecipients()).map(Credential::getTitle).sorted()
                .collect(java.util.stream.Collectors.joining(", "));
    }

    /**
     * With "Show mail as messages" ticked in the settings, a mail's date in the mail box opens it
     * as messages: sending with nothing typed does nothing, a typed text goes to its receiver as
     * a reply below it and stays its text once sent, and "Show as a list" shows that reply in the
     * thread view.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void replyWrittenAsAMessageIsListedInTheThread() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        MailStart.commitMail(list, "Ann");
        MailConversation mail = mails()[0];
        ActivityPreferencesParole settings = FromStart.follow(FromStart.drawer(R.id.an_btn_preferences), ActivityPreferencesParole.class);
        settings.findPreference("mailAsMessages").performClick(settings.getPreferenceScreen());
        settings.finish();
        FromStart.leave(settings);

        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        MailStart.layout(box);
        ((View) box.listView.getItems().getViewAt(0)).findViewById(R.id.cz_datum).performClick();
        ActivityMessages chat = FromStart.follow(box, ActivityMessages.class);
        EditText input = chat.findViewById(R.id.am_message);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        FromStart.idle();
        assertFalse("nothing typed, nothing sent", mail.hasChildren());
        input.setText("See you at six");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        FromStart.waitFor("reply", mail::hasChildren);
        MailConversation reply = (MailConversation) mail.getFirstChild();
        Credential ann = mail.collectRecipients()[0];
        FromStart.waitFor("sent", () -> reply.reportFor(ann).hasReports());
        assertEquals("the text sent is the reply's", "See you at six", reply.getTagList().get(0).getName());

        assertTrue(shadowOf(chat).clickMenuItem(R.id.menuItem_threadAsList));
        ActivityMailThread thread = FromStart.follow(chat, ActivityMailThread.class);
        assertEquals(1, thread.listView.getItems().getCount());
        assertSame(reply, thread.listView.getItems().getDataSet().get(0));
    }


    /**
     * Two mails kept by the server are imported through the browser's mail links ("Import mail",
     * after which the app goes to its start), one whose id the server doesn't know is not; the
     * imported mail is unread, listed as such, marked read, found by the search and picked there.
     * Unread and the mail box draw each mail's row, of the saved row size, with its people, date
     * and text.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mailOfTheServerIsImportedReadAndFound() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        String page = server.getAddress().replace("/sync/", "/Member/EMail.aspx?id=");
        String lunch = server.storeMail("Ann <ann@example.org>", "mia@example.org", "Lunch", "At noon?");
        String budget = server.storeMail("Cid <cid@example.org>", "mia@example.org", "Budget", "Numbers attached");
        String unknown = "0" + lunch;
        for (String id : new String[] {lunch, budget, unknown}) {
            MailStart.navi(list, R.id.an_btn_browse);
            ActivityAttachBrowser browser = FromStart.follow(list, ActivityAttachBrowser.class);
            MailStart.go(browser, page + id);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.dmi_btnOK).performClick();
            FromStart.waitFor("import", () -> browser.isFinishing() || dialog.findViewById(R.id.dmi_msgNotAvailable).isShown());
            if (id.equals(unknown))
                assertTrue("an unknown mail is not imported", dialog.isShowing());
            else
                list = MailStart.home(browser);
        }
        assertEquals(2, mails().length);

        MailStart.navi(list, R.id.an_btn_mailUnread);
        ActivityMailUnread unread = FromStart.follow(list, ActivityMailUnread.class);
        assertEquals(2, unread.listView.getItems().getCount());
        assertEquals("Me, Ann | At noon?; Me, Cid | Numbers attached", rows(unread));
        assertTrue(shadowOf(unread).clickMenuItem(R.id.menuItem_markAllRead));
        FromStart.waitFor("read", () -> !mails()[0].isUnread() && !mails()[1].isUnread());

        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        assertEquals("Me, Ann | At noon?; Me, Cid | Numbers attached", rows(box));
        pick(box, "lunch");
        assertEquals("the pick is the current mail", "Lunch", ParoleActivity.currentMaster.getCurrent().getTitle());
    }

    /** The mail box's search: text typed, its one hit tapped (which opens it) and the search left; the search screen. */
    private static ActivityMailSuche pick(ActivityMailMain box, String text) throws InterruptedException {
        assertTrue(shadowOf(box).clickMenuItem(R.id.menuItem_search));
        ActivityMailSuche search = FromStart.follow(box, ActivityMailSuche.class);
        ((EditText) search.findViewById(IdRes.tb_input)).setText(text);
        FromStart.waitFor("found", () -> search.listView.getItems().getCount() == 1);
        MailStart.layout(search);
        ((View) search.listView.getItems().getViewAt(0)).findViewById(R.id.cz_inner).performClick();
        search.onBackPressed();
        return search;
    }

    /**
     * The mail box's search for "windmill", its screen paused and resumed twice (the screen turned
     * off and on) and left; a mail written after it to Ann is sent with its text.
     */
    @Test
    public void mailWrittenAfterTheSearchIsSentWithItsText() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        assertTrue(shadowOf(box).clickMenuItem(R.id.menuItem_search));
        ActivityMailSuche search = FromStart.follow(box, ActivityMailSuche.class);
        ((EditText) search.findViewById(IdRes.tb_input)).setText("windmill");
        Instrumentation instrumentation = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        for (int i = 0; i < 2; i++) {
            instrumentation.callActivityOnPause(search);
            instrumentation.callActivityOnResume(search);
            FromStart.idle();
        }
        search.onBackPressed();
        FromStart.leave(search, box);

        MailStart.commitMail(list, "Ann");
        ActivityEasyKnotenEdit edit = MailStart.edit(list, 0);
        MailStart.addField(edit, "Text", "Bring the kite for Sunday");
        MailStart.send(edit);
        assertEquals("Ann+:Bring the kite for Sunday | ", messages(ParoleActivity.currentMaster));
    }

    /** The list's rows as drawn (people | text, sorted), each of the saved row size and with a date. */
    private static String rows(ActivityMailList screen) {
        MailStart.layout(screen);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < screen.listView.getItems().getCount(); i++) {
            View row = (View) screen.listView.getItems().getViewAt(i);
            assertEquals(ParoleSettings.instance.zeileSizeMail.getValue().intValue(), row.getHeight());
            assertFalse(MailStart.drawn(screen, row, R.id.cz_datum).isEmpty());
            rows.add(MailStart.drawn(screen, row, R.id.cz_identities) + " | " + MailStart.drawn(screen, row, R.id.cz_inhalt1));
        }
        java.util.Collections.sort(rows);
        return String.join("; ", rows);
    }

    /** The identity made on its screen keeps the name typed there: the mail settings show the identity's addresses by it. */
    @Test
    public void identityKeepsItsName() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        MailStart.navi(list, R.id.an_btn_mailSettings);
        ActivityMailSettings settings = FromStart.follow(list, ActivityMailSettings.class);
        String addresses = ((TextView) settings.findViewById(R.id.ams_pop3Address)).getText().toString();
        assertTrue(addresses, addresses.contains(FileNames.sanitize("Mia Mailer") + "@"));
    }

    /**
     * File hub, "Bind email": an address is asked for, the server mails it a token; a wrong token
     * is refused, the mailed one binds the address to the identity, and marked and left it is
     * unbound.
     */
    @Test
    public void addressIsBoundByItsMailedTokenAndUnbound() throws Exception {
        ActivityMain main = FromStart.setUpMain();
        ActivityVideoList list = FromStart.follow(main, ActivityVideoList.class);
        MailStart.identity(list, "Mia Mailer");
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuItem_file));
        ActivityFileVerwaltung hub = FromStart.follow(main, ActivityFileVerwaltung.class);
        ((LineButton) hub.getFragmentManager().findFragmentById(R.id.fv_btn_bindEMail)).getView().performClick();
        ActivityBindEMail bind = FromStart.follow(hub, ActivityBindEMail.class);

        ((EditText) bind.findViewById(R.id.abe_neu)).setText("mia@example.org");
        bind.findViewById(R.id.abe_btnRequest).performClick();
        File mail = new File(serverFolder, "mail/" + FileNames.sanitize("mia@example.org") + ".txt");
        FromStart.waitFor("token mailed", mail::isFile);
        FromStart.waitFor("asked", () -> "mia@example.org".contentEquals(((EditText) bind.findViewById(R.id.abe_neu)).getHint()));
        assertEquals(View.GONE, bind.findViewById(R.id.abe_errorRequest).getVisibility());

        EditText token = bind.findViewById(R.id.abe_token);
        token.setText("wrong");
        bind.findViewById(R.id.abe_btnBind).performClick();
        FromStart.waitFor("refused", () -> bind.findViewById(R.id.abe_errorBind).getVisibility() == View.VISIBLE);
        token.setText(new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8));
        bind.findViewById(R.id.abe_btnBind).performClick();
        FromStart.waitFor("bound", () -> "mia@example.org".contentEquals(token.getHint()));
        Credential own = ParoleActivity.currentMaster.operations.getCredential();
        assertTrue(own.getTags().contains("mia@example.org"));

        bind.findViewById(R.id.abe_btnRemove).performClick();
        bind.onBackPressed();
        FromStart.waitFor("unbound", bind::isFinishing);
        assertFalse(own.getTags().contains("mia@example.org"));
    }
}
