package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;

/** A thread opened from the mail list shows its replies; an expanded reply shows its own replies in its place. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMailThreadTest {

    @After
    public void close() {
        MailVault.close();
    }

    @Test
    public void repliesOfTheThreadAreListed() throws Exception {
        SyncVault vault = MailVault.open("thread", "Bob <bob@example.net>");
        Credential ann = MailVault.person(vault, "Ann <ann@example.org>");
        MailConversation mail = MailVault.conversation(vault, ann);
        MailConversation first = new MailConversation(mail);
        new MailConversation(mail);
        new MailConversation(first);
        new MailConversation(first);
        first.setExpanded(true);
        ActivityMailThread screen = MailVault.call(ActivityMailThread.class, mail);
        assertSame(mail, vault.getCurrent());
        assertEquals("two replies of the expanded first reply, then the second reply", 3, screen.listView.getItems().getCount());
    }
}
