package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** The mail search started from the mail list: typed text filters the conversations; the pick is handed back and made current. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMailSucheTest {

    @After
    public void close() {
        MailVault.close();
    }

    @Test
    public void typedTextFiltersAndThePickIsReturned() throws Exception {
        SyncVault vault = MailVault.open("suche", "Bob <bob@example.net>");
        Credential ann = MailVault.person(vault, "Ann <ann@example.org>");
        MailConversation lunch = MailVault.conversation(vault, ann), budget = MailVault.conversation(vault, ann);
        lunch.setTitle("Lunch on Friday");
        budget.setTitle("Budget");
        ActivityMailMain list = MailVault.call(ActivityMailMain.class, vault.getSlot(28));
        assertTrue(shadowOf(list).clickMenuItem(R.id.menuItem_search));
        ActivityMailSuche search = MailVault.next(list, ActivityMailSuche.class).get();

        ((EditText) search.findViewById(R.id.tb_input)).setText("lunch");
        MailVault.waitFor("filtered", () -> search.listView.getItems().getCount() == 1);
        search.selector.setValue(lunch);
        search.onBackPressed();
        assertTrue(search.isFinishing());
        assertSame(lunch, vault.getCurrent());
    }
}
