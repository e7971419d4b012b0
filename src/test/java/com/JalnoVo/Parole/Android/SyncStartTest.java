package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.Android.Sync.SyncSettings;
import com.JalnoVo.Parole.Android.Trust.NetworkStatusReceiver;
import com.JalnoVo.Parole.Android.widgets.SyncWidgetProvider;
import syncserver.SyncServer;

/**
 * The sync of the last file is started without a screen: at boot, when the network gets good
 * enough, and by the scheduled alarm; the schedule waits for the network receiver on a network
 * worse than allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SyncServer server;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SyncServer.start(tmp.newFolder("server"));
        ShellVault.publishedLastFile(tmp.getRoot(), "last", server.getAddress());
        SyncSettings.INSTANCE.attach(app);
        SyncSettings.INSTANCE.load();
    }

    @After
    public void stop() {
        ShellVault.close();
        SyncSettings.INSTANCE.networkSetting.setValue(1);
        SyncSettings.INSTANCE.save();
        server.stop();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void mobileNetwork() {
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
    }

    @Test
    public void bootStartsTheSyncAndSetsTheScheduleAgain() {
        SyncSettings.INSTANCE.intervalSetting.setValue(60);
        SyncSettings.INSTANCE.networkSetting.setValue(1);
        SyncSettings.INSTANCE.save();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(BaumHandler.instance.isSyncing());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertEquals(60 * 60000L, alarms.peekNextScheduledAlarm().getIntervalMs());

        BaumHandler.instance.stopSync(false);
        broadcast(new Intent("com.JalnoVo.Parole.Plugin.Trust.ScheduledSync").setClass(app, SyncWidgetProvider.class));
        assertTrue("the alarm starts it", BaumHandler.instance.isSyncing());
    }

    @Test
    public void networkChangeStartsTheSyncOnlyOnAnAllowedNetwork() {
        mobileNetwork();
        NetworkStatusReceiver receiver = new NetworkStatusReceiver();
        SyncSettings.INSTANCE.networkSetting.setValue(1);
        SyncSettings.INSTANCE.save();
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse("Wi-Fi only", BaumHandler.instance.isSyncing());

        SyncSettings.INSTANCE.networkSetting.setValue(2);
        SyncSettings.INSTANCE.save();
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(BaumHandler.instance.isSyncing());

        SyncSettings.INSTANCE.networkSetting.setValue(0);
        SyncSettings.INSTANCE.save();
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("sync off: it stops listening", PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NetworkStatusReceiver.class)));
    }

    @Test
    public void dueSyncOnAWorseNetworkWaitsForTheNetworkReceiver() {
        mobileNetwork();
        SyncSettings.INSTANCE.networkSetting.setValue(1);
        assertTrue(SyncWidgetProvider.scheduleSync(app, System.currentTimeMillis() - 1000));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NetworkStatusReceiver.class)));
    }
}
