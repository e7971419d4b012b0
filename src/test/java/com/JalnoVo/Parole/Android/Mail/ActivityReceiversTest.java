package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** Choosing receivers: a person's row is marked and the choice is committed to the conversation. */
@RunWith(RobolectricTestRunner.class)
public class ActivityReceiversTest {

    @After
    public void close() {
        MailVault.close();
    }

    /** The target-status view of the row that shows name. */
    private static View targetOf(View view, String name) {
        if ((view.getId() == R.id.eiz_name) && name.contentEquals(((AutoSizeText) view).getText())) {
            while (view.findViewById(R.id.eiz_statusSoll) == null)
                view = (View) view.getParent();
            return view.findViewById(R.id.eiz_statusSoll);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = targetOf(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void chosenPersonIsCommittedAsReceiver() throws Exception {
        SyncVault vault = MailVault.open("receivers", "Bob <bob@example.net>");
        Credential ann = MailVault.person(vault, "Ann <ann@example.org>");
        MailVault.person(vault, "Cid <cid@example.org>");
        MailConversation mail = MailVault.conversation(vault);
        ActivityReceivers screen = MailVault.call(ActivityReceivers.class, mail);
        assertFalse(screen.isFinishing());
        View root = MailVault.layout(screen);
        View annTarget = targetOf(root, "Ann");
        assertNotNull("Ann's row", annTarget);
        annTarget.performClick();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_commit));
        MailVault.waitFor("committed", screen::isFinishing);
        assertNotNull(mail.reportFor(ann));
        assertEquals(1, mail.getMessageArray().length);
    }
}
