package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.Android.Sync.SyncSettings;
import com.JalnoVo.Video.R;

/** The sync settings: the interval picked is stored on leaving, the next sync is put on an alarm. */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    @Test
    public void pickedIntervalIsStoredAndScheduled() throws Exception {
        FileTestSupport.open(FileTestSupport.vault("sync", null), null);
        ActivityController<ActivitySyncSettings> screen = Robolectric.buildActivity(ActivitySyncSettings.class, new Intent()).setup();
        ((Spinner) screen.get().findViewById(R.id.ass_intervalls)).setSelection(1);
        long before = System.currentTimeMillis();
        screen.pause();

        assertEquals(60, SyncSettings.INSTANCE.intervalSetting.getValue().intValue());
        assertTrue(SyncSettings.INSTANCE.nextSync.getValue() > before);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        ActivitySyncSettings again = FileTestSupport.start(ActivitySyncSettings.class, new Intent());
        assertEquals(1, ((Spinner) again.findViewById(R.id.ass_intervalls)).getSelectedItemPosition());
    }
}
