package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import android.os.Environment;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Parole.Android.Hilfe.ActivityQuickInfos;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Video.R;

/** The developer screen's buttons: lock the open file at once, open the unlock screen, the quick infos. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        ShellVault.close();
        System.clearProperty("robolectric.useRealSpinnerSelection");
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

    /** The quick infos read from the app's "raw" folder on the storage, reloaded: a screen's statuses and blocks are listed again. */
    @Test
    public void quickInfosReloadListsStatusesAndBlocks() throws Exception {
        // A spinner as on a phone: selecting the position that it shows already tells no listener.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShellVault.open(tmp.getRoot(), "dev");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityMainDev screen = Robolectric.buildActivity(ActivityMainDev.class).setup().get();
        File infos = new File(AppConfig.getExternalDir(), "raw/quickinfo.xml");
        infos.getParentFile().mkdirs();
        try (InputStream in = screen.getResources().openRawResource(R.raw.quickinfo)) {
            Files.copy(in, infos.toPath());
        }
        screen.findViewById(R.id.mvd_quickInfo).performClick();
        ActivityQuickInfos infosScreen = Robolectric.buildActivity(ActivityQuickInfos.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        StartVault.draw(infosScreen);
        Spinner statuses = infosScreen.findViewById(R.id.aqi_status);
        Spinner blocks = infosScreen.findViewById(R.id.aqi_block);
        assertEquals(1, statuses.getCount());
        assertEquals(1, blocks.getCount());

        infosScreen.findViewById(R.id.aqi_reload).performClick();
        StartVault.draw(infosScreen);
        assertEquals(1, statuses.getCount());
        assertEquals(1, blocks.getCount());
    }
}
