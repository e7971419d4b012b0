package com.JalnoVo.Parole.Android.Html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Mail.MailVault;

/** Forwarding a mail: the new mail gets the subject with its prefix and the quoted text of the original. */
@RunWith(RobolectricTestRunner.class)
public class HtmlMailForwardTest {

    @After
    public void close() {
        BaumHandler.instance.shutdown();
    }

    @Test
    public void forwardTakesSubjectAndText() throws Exception {
        SyncVault vault = MailVault.open("forward", "Bob <bob@example.net>");
        MailConversation got = new MailConversation(new CardFactory(vault).getFolder(28));
        got.setTitle("Lunch");
        got.getTagList().addNamed("", "At noon?");
        got.getTagList().commit();

        MailConversation forward = new MailConversation(new CardFactory(vault).getFolder(28));
        assertTrue(new HtmlMailComposer(RuntimeEnvironment.getApplication(), forward).forward(got));
        TagList tags = forward.getTagList();
        assertEquals("Fwd: Lunch", tags.get(0).getName());
        String body = tags.get(tags.size() - 1).getName();
        assertTrue(body, body.contains("Forwarded message") && body.contains("At noon?"));
    }
}
