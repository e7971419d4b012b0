package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

/** A new vault file from its name and password: written, registered in the file list and opened. */
@RunWith(RobolectricTestRunner.class)
public class CreateFileTest {

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    @Test
    public void newFileIsWrittenRegisteredAndOpened() throws Exception {
        FileTestSupport.vault("taken", null);
        ActivityCreateFile screen = FileTestSupport.start(ActivityCreateFile.class, new Intent());
        EditText name = screen.findViewById(R.id.nf_name);
        GeheimEingabe password = (GeheimEingabe) screen.getFragmentManager().findFragmentById(R.id.nf_parole);
        password.setText("secret pass");

        // a name whose file exists already is refused
        name.setText("taken");
        assertFalse(screen.findViewById(R.id.nf_btn_nok).isEnabled());

        name.setText("fresh");
        assertTrue(screen.findViewById(R.id.nf_btn_nok).isEnabled());
        screen.findViewById(R.id.nf_btn_nok).performClick();

        File file = new File(screen.getFilesDir(), "fresh.vault");
        assertTrue(file.exists());
        assertNotNull(FileRegistry.getInstance(screen).findByPath(file.getAbsolutePath()));
        assertEquals(file.getAbsolutePath(), BaumHandler.instance.currentPath);
        assertTrue(ParoleActivity.currentMaster.isUnlocked());

        BaumHandler.instance.shutdown();
        SyncVault written = FileTestSupport.reopen(file);
        assertTrue(written.hasPassword());
        assertNull(written.unlockWithPassword("wrong pass", 0));
        assertNotNull(written.unlockWithPassword("secret pass", 0));
    }
}
