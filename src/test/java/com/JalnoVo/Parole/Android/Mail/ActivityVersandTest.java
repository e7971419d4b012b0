package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ReportChannel;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** The delivery status of one receiver's channel: BCC flag, send (the sent row appears) and remove. */
@RunWith(RobolectricTestRunner.class)
public class ActivityVersandTest {

    @After
    public void close() {
        MailVault.close();
    }

    @Test
    public void channelIsFlaggedSentAndRemoved() throws Exception {
        SyncVault vault = MailVault.open("versand", "Bob <bob@example.net>");
        Credential ann = MailVault.person(vault, "Ann <ann@example.org>");
        MailConversation mail = MailVault.conversation(vault, ann);
        ReportChannel channel = mail.reportFor(ann);
        ActivityVersand screen = MailVault.call(ActivityVersand.class, new ActivityVersand.MailContext(mail, channel));
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.vdd_sent).getVisibility());

        ((CompoundButton) screen.findViewById(R.id.vdd_bcc)).setChecked(true);
        assertTrue("bcc", channel.hasFlagSet(2));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItemVersand_send));
        MailVault.waitFor("sent", channel::hasReports);
        MailVault.waitFor("sent row", () -> screen.findViewById(R.id.vdd_sent).getVisibility() == View.VISIBLE);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItemVersand_remove));
        assertTrue(screen.isFinishing());
        assertNull(mail.reportFor(ann));
    }

    @Test
    public void screenWithoutChannelCloses() throws Exception {
        MailVault.open("versand0", "Bob <bob@example.net>");
        assertTrue(MailVault.call(ActivityVersand.class, null).isFinishing());
    }
}
