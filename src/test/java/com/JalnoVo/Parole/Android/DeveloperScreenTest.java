package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Video.R;

/** The developer screen's buttons: lock the open file at once, open the unlock screen. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        ShellVault.close();
    }

    @Test
    public void lockButtonLocksTheOpenFile() {
        SyncVault vault = ShellVault.open(tmp.getRoot(), "dev");
        assertTrue(vault.setPassword("secret pass"));
        ActivityMainDev screen = Robolectric.buildActivity(ActivityMainDev.class).setup().get();
        assertTrue(vault.isUnlocked());
        screen.findViewById(R.id.mvd_lock).performClick();
        assertFalse(vault.isUnlocked());

        screen.findViewById(R.id.mvd_b38).performClick();
        assertEquals(ActivityB38Create.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
