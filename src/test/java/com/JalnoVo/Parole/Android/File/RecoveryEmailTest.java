package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;

import java.io.File;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Video.R;

/** The recovery address edited on its screen is kept in the file when the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryEmailTest {

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    @Test
    public void editedAddressIsKeptInTheFile() throws Exception {
        File file = FileTestSupport.vault("recovery", null);
        FileTestSupport.open(file, null);
        ActivityController<ActivityChangeRecovery> screen = Robolectric.buildActivity(ActivityChangeRecovery.class, new Intent()).setup();
        ((EditText) screen.get().findViewById(R.id.acr_eMail)).setText("me@example.org");
        screen.get().finish();
        screen.pause().stop().destroy();

        BaumHandler.instance.shutdown();
        assertEquals("me@example.org", FileTestSupport.reopen(file).getLogRecord().getEmail());
    }
}
