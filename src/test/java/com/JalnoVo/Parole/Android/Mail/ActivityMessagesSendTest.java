package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ReportChannel;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** The chat view: typed text goes as a reply with the conversation's receivers into the send queue and is sent. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMessagesSendTest {

    @After
    public void close() {
        MailVault.close();
    }

    /** The reply below mail that was sent to ann, or null. */
    private static MailConversation sentReply(MailConversation mail, Credential ann) {
        for (Knoten k : mail.getChildren()) {
            ReportChannel channel = (k instanceof MailConversation) ? ((MailConversation) k).reportFor(ann) : null;
            if ((channel != null) && channel.hasReports())
                return (MailConversation) k;
        }
        return null;
    }

    @Test
    public void typedTextIsSentToTheReceivers() throws Exception {
        SyncVault vault = MailVault.open("messages", "Bob <bob@example.net>");
        Credential ann = MailVault.person(vault, "Ann <ann@example.org>");
        MailConversation mail = MailVault.conversation(vault, ann);
        ActivityMessages screen = MailVault.call(ActivityMessages.class, mail);
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.am_message)).setText("Hi Ann");
        screen.findViewById(R.id.am_btnSend).performClick();
        MailVault.waitFor("reply sent", () -> sentReply(mail, ann) != null);
        assertTrue("sent mail is locked", sentReply(mail, ann).isReadOnly());
        assertTrue(((EditText) screen.findViewById(R.id.am_message)).getText().length() == 0);
    }
}
