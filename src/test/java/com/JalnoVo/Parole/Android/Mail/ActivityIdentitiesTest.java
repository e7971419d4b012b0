package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** An identity's white and black list toggles put it into slot 25 or 26, never both. */
@RunWith(RobolectricTestRunner.class)
public class ActivityIdentitiesTest {

    @After
    public void close() {
        MailVault.close();
    }

    @Test
    public void whiteAndBlackListExcludeEachOther() throws Exception {
        SyncVault vault = MailVault.open("identities", "Bob <bob@example.net>");
        Credential ann = MailVault.person(vault, "Ann <ann@example.org>");
        EntryList list = new EntryList(vault);
        list.add(ann, ann.getUuid());
        ActivityIdentities screen = MailVault.call(ActivityIdentities.class, list);
        View root = MailVault.layout(screen);
        View white = root.findViewById(R.id.eiz_listWhite), black = root.findViewById(R.id.eiz_listBlack);

        white.performClick();
        assertTrue(ann.hasSetting(25));
        black.performClick();
        assertTrue(ann.hasSetting(26));
        assertFalse("black replaces white", ann.hasSetting(25));
        black.performClick();
        assertFalse(ann.hasSetting(26));
    }
}
