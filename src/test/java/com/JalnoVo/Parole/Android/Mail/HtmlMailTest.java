package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Attach.ActivityAttachBrowser;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnotenEdit;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/** The HTML mail from the start: imported from the server, shown, forwarded and sent. */
@RunWith(RobolectricTestRunner.class)
public class HtmlMailTest {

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
     * A mail with an HTML body kept by the server is imported through the browser's mail link; its
     * row in the mail box opens the HTML mail screen, which shows sender, subject and body; Forward
     * writes a mail quoting it, whose receivers (Bea, Cid) are chosen in the address book from the
     * mail's summary, and it is sent to both.
     */
    @Test
    public void htmlMailIsShownForwardedAndSent() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        MailStart.identity(list, "Mia Mailer");
        String id = server.storeMail("Ann <ann@example.org>", "mia@example.org", "Menu", null, "<p>Soup <b>and</b> bread</p>");
        MailStart.navi(list, R.id.an_btn_browse);
        ActivityAttachBrowser browser = FromStart.follow(list, ActivityAttachBrowser.class);
        MailStart.go(browser, server.getAddress().replace("/sync/", "/Member/EMail.aspx?id=") + id);
        ShadowDialog.getLatestDialog().findViewById(R.id.dmi_btnOK).performClick();
        FromStart.waitFor("import", browser::isFinishing);
        list = MailStart.home(browser);

        MailStart.navi(list, R.id.an_btn_mailBox);
        ActivityMailMain box = FromStart.follow(list, ActivityMailMain.class);
        MailStart.layout(box);
        assertEquals(1, box.listView.getItems().getCount());
        ((View) box.listView.getItems().getViewAt(0)).findViewById(R.id.cz_inner).performClick();
        ActivityEasyKnoten node = FromStart.follow(box, ActivityEasyKnoten.class);
        ActivityHtmlEMail html = FromStart.follow(node, ActivityHtmlEMail.class);
        assertFalse("the mail stays open", html.isFinishing());
        assertEquals("Menu", html.getTitle().toString());
        assertTrue(((TextView) html.findViewById(R.id.ahe_from)).getText().toString().contains("ann@example.org"));
        WebView body = html.findViewById(R.id.ahe_body);
        FromStart.waitFor("body", () -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Soup <b>and</b> bread"));

        assertTrue(shadowOf(html).clickMenuItem(R.id.menuItem_mailForward));
        ActivityEasyKnotenEdit edit = FromStart.follow(html, ActivityEasyKnotenEdit.class);
        MailConversation mail = (MailConversation) new CardFactory(ParoleActivity.currentMaster).getFolder(28).getFirstChild().getFirstChild();
        assertEquals("Fwd: Menu", mail.getTagList().get(0).getName());
        edit.getFragmentManager().findFragmentById(R.id.ek_mailSummary).getView().performClick();
        FromStart.idle();
        ActivityReceivers book = FromStart.follow(edit, ActivityReceivers.class);
        assertTrue(shadowOf(book).clickMenuItem(R.id.menuItem_importContacts));
        FromStart.waitFor("contacts", () -> MailStart.rowOf(MailStart.layout(book), R.id.eiz_name, "Eve", R.id.eiz_statusSoll) != null);
        View rows = MailStart.layout(book);
        MailStart.rowOf(rows, R.id.eiz_name, "Bea", R.id.eiz_statusSoll).performClick();
        MailStart.rowOf(rows, R.id.eiz_name, "Cid", R.id.eiz_statusSoll).performClick();
        assertTrue(shadowOf(book).clickMenuItem(R.id.menuItem_commit));
        FromStart.waitFor("committed", book::isFinishing);

        assertTrue(shadowOf(edit).clickMenuItem(R.id.menuItem_sendMail));
        FromStart.waitFor("sent", () -> shadowOf(edit).getResultCode() == 348);
        assertEquals(2, mail.collectRecipients().length);
        for (Credential to : mail.collectRecipients())
            assertTrue(to.getTitle() + " sent", mail.reportFor(to).hasReports());
    }
}
