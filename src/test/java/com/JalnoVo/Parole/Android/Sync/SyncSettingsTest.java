package com.JalnoVo.Parole.Android.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Android.File.ActivitySyncSettings;
import com.JalnoVo.Parole.Plugin.Trust.SyncStatus;
import com.JalnoVo.Video.R;

/**
 * The sync settings screen stores the levels, the interval and the first sync's delay; the
 * service's schedule is taken from them, on the interval's grid, and the next sync is put on an alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {

    private static final long HOUR = 3600000L;

    @After
    public void reset() {
        SyncSettings settings = SyncSettings.INSTANCE;
        settings.filesSetting.resetToDefault();
        settings.networkSetting.resetToDefault();
        settings.intervalSetting.resetToDefault();
        settings.nextSync.resetToDefault();
        settings.save();
    }

    @Test
    public void levelsIntervalAndDelayAreStoredAndScheduled() throws Exception {
        SyncSettings settings = SyncSettings.INSTANCE;
        ActivityController<ActivitySyncSettings> controller = Robolectric.buildActivity(ActivitySyncSettings.class).setup();
        ActivitySyncSettings screen = controller.get();
        screen.findViewById(R.id.ass_labelFileAll).performClick();
        screen.findViewById(R.id.ass_labelMobile).performClick();
        ((Spinner) screen.findViewById(R.id.ass_intervalls)).setSelection(1);
        ((ValueSelector) screen.findViewById(R.id.ass_delay)).setValue(0.5f);
        settings.nextSync.setValue(0L);
        long before = System.currentTimeMillis();
        controller.pause();

        assertEquals(2, settings.filesSetting.getValue().intValue());
        assertEquals(2, settings.networkSetting.getValue().intValue());
        assertEquals(60, settings.intervalSetting.getValue().intValue());
        long next = settings.nextSync.getValue();
        assertTrue(next >= before + HOUR / 2 && next <= System.currentTimeMillis() + HOUR / 2);
        assertNotNull(shadowOf(screen.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        ActivitySyncSettings again = Robolectric.buildActivity(ActivitySyncSettings.class).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.ass_intervalls)).getSelectedItemPosition());

        SyncStatus status = new SyncStatus();
        settings.applySchedule(status);
        assertEquals(next, status.next.get().longValue());
        assertEquals(HOUR, status.periode.get().longValue());
        assertEquals(2, status.networkLevel.get().intValue());

        // a time gone by moves to the last point of the grid, a sync run to the next one
        settings.nextSync.setValue(next - 7 * HOUR / 2);
        settings.save();
        settings.applySchedule(status);
        assertEquals(next - HOUR / 2, status.next.get().longValue());
        assertTrue(settings.isSyncDue(false));
        settings.syncNow(screen);
        assertEquals(next + HOUR / 2, settings.nextSync.getValue().longValue());
        assertFalse(settings.isSyncDue(false));

        // files level "none" schedules nothing
        settings.filesSetting.setValue(0);
        SyncStatus none = new SyncStatus();
        settings.applySchedule(none);
        assertEquals(0L, none.next.get().longValue());
        assertFalse(settings.isSyncDue(true));
    }
}
