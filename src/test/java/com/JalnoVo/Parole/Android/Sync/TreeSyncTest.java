package com.JalnoVo.Parole.Android.Sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.UUID;

import android.app.AlarmManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.File.ActivitySyncSettings;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * From the start, with the file put on the server: a node added in the tree (open) reaches the
 * server's copy by "Sync now", and another one by the background sync that the sync settings
 * schedule (their alarm starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class TreeSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncServer server;

    @After
    public void stop() {
        StartVault.reset();
        SyncSettings.INSTANCE.intervalSetting.resetToDefault();
        SyncSettings.INSTANCE.nextSync.resetToDefault();
        SyncSettings.INSTANCE.save();
        SyncFixture.close();
        server.stop();
    }

    /** Presses "add" in the tree; the id of the node it added. */
    private static UUID add(ActivityClassic tree) {
        assertTrue(shadowOf(tree).clickMenuItem(R.id.menuItem_add));
        FromStart.idle();
        return ParoleActivity.currentMaster.getCurrent().getId();
    }

    @Test
    public void nodeAddedInTheTreeReachesTheServer() throws Exception {
        server = FromStart.server(tmp.newFolder("server"));
        ActivityVideoList list = FromStart.setUp();
        FromStart.publish(list);
        SyncVault served = server.getVault(ParoleActivity.currentMaster.getOrCreateUuid());
        FromStart.navi(list, R.id.an_btn_admin);
        ActivityClassic tree = FromStart.follow(list, ActivityClassic.class);

        UUID first = add(tree);
        assertTrue(shadowOf(tree).clickMenuItem(R.id.menuItem_instantSync));
        FromStart.waitFor("sync now", () -> served.getDomain().findByUuid(first) != null);

        // the sync settings' schedule: every hour, the first in half an hour
        UUID second = add(tree);
        FromStart.navi(tree, R.id.an_btn_syncSettings);
        ActivityController<ActivitySyncSettings> screen = Robolectric.buildActivity(ActivitySyncSettings.class, StartVault.next(tree)).setup();
        ActivitySyncSettings settings = screen.get();
        ((Spinner) settings.findViewById(R.id.ass_intervalls)).setSelection(1);
        ((ValueSelector) settings.findViewById(R.id.ass_delay)).setValue(0.5f);
        screen.pause();
        ShadowAlarmManager alarms = shadowOf(settings.getSystemService(AlarmManager.class));
        alarms.getNextScheduledAlarm().operation.send();
        FromStart.waitFor("background sync", () -> served.getDomain().findByUuid(second) != null);
    }
}
