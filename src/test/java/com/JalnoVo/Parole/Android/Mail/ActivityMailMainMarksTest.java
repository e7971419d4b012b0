package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

/** The mail lists of the vault (mail boxes, slot 28): rows' read/archive marks run as a batch; mark all read. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMailMainMarksTest {

    @After
    public void close() {
        MailVault.close();
    }

    @Test
    public void markedRowsRunAsBatchThenAllAreMarkedRead() throws Exception {
        SyncVault vault = MailVault.open("list", "Bob <bob@example.net>");
        Credential ann = MailVault.person(vault, "Ann <ann@example.org>");
        MailConversation a = MailVault.conversation(vault, ann), b = MailVault.conversation(vault, ann),
                c = MailVault.conversation(vault, ann);
        for (Knoten k : new Knoten[] {a, b, c})
            k.setRead(false);
        ParoleActivity host = MailVault.host();
        assertTrue(host.new Navigator().showMailMain());
        ActivityMailMain screen = MailVault.next(host, ActivityMailMain.class).get();
        assertFalse(screen.isFinishing());
        assertEquals(3, screen.listView.getItems().getCount());

        screen.selectionState.toggle(a);
        screen.selectionState.toggle(b);
        screen.selectionState.toggle(b);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_executeSelected));
        MailVault.waitFor("marks run", () -> !screen.selectionState.isActive());
        assertFalse("marked read", a.isUnread());
        assertFalse("archived mail is read", b.isUnread());
        assertTrue(c.isUnread());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_markAllRead));
        MailVault.waitFor("all read", () -> !c.isUnread());
        assertEquals("the list is shown again after the marks", 3, screen.listView.getItems().getCount());
    }
}
