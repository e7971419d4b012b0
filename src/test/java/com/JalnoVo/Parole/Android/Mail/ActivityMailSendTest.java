package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Video.R;

/** The conversation screen: shows the vault's current conversation with its delivery rows; send and undo. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMailSendTest {

    @After
    public void close() {
        MailVault.close();
    }

    @Test
    public void conversationIsShownSentAndUnsent() throws Exception {
        SyncVault vault = MailVault.open("conv", "Bob <bob@example.net>");
        vault.operations.setPublished(true);
        Credential ann = MailVault.person(vault, "Ann <ann@example.org>");
        MailConversation mail = MailVault.conversation(vault, ann);
        vault.setCurrent(mail);
        BaumHandler.instance.refreshState();
        ActivityMail screen = Robolectric.buildActivity(ActivityMail.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals(1, screen.mailControl.listView.getItems().getCount());
        assertTrue(mail.hasUnsentMessage());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_sendMail));
        MailVault.waitFor("sent", () -> !mail.hasUnsentMessage());
        assertTrue("sent, no answer yet", mail.hasFlaggedMessage());
        assertNotNull(mail.reportFor(ann).getOwnReport());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_sendMailUndo));
        assertEquals(screen.getString(R.string.am_unsend), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertTrue("nothing left to undo", shadowOf(screen).clickMenuItem(R.id.menuItem_sendMailUndo));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void screenWithoutConversationCloses() throws Exception {
        SyncVault vault = MailVault.open("noconv", "Bob <bob@example.net>");
        vault.setCurrent(vault.getRoot());
        assertTrue(Robolectric.buildActivity(ActivityMail.class).setup().get().isFinishing());
    }
}
