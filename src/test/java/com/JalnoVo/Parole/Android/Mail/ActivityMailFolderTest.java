package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.ViewIds;

/** A mail folder's name and quick flag (34) are edited and written back when the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMailFolderTest {

    @After
    public void close() {
        MailVault.close();
    }

    @Test
    public void folderNameAndFlagAreWritten() throws Exception {
        SyncVault vault = MailVault.open("folder", "Bob <bob@example.net>");
        Knoten folder = new CardFactory(vault).create(28);
        folder.setName("Inbox");
        ActivityController<ActivityMailFolder> screen = MailVault.start(ActivityMailFolder.class, folder);
        EditText name = screen.get().findViewById(ViewIds.amf_name);
        assertEquals("Inbox", name.getText().toString());
        CheckBox quick = screen.get().findViewById(ViewIds.amf_chkQuick);
        assertFalse(quick.isChecked());
        quick.setChecked(true);
        assertTrue(folder.hasFlag(34));
        name.setText("Friends");
        screen.pause();
        assertEquals("Friends", folder.getName());
    }
}
