package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.UUID;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.File.ActivitySyncServer;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * The developer screen's server screen (started by intent: nothing leads to the developer screen)
 * puts the setup's file on the server with the app's offer ticket, which the server keeps; the list
 * shows it and Get fetches it.
 */
@RunWith(RobolectricTestRunner.class)
public class DevServerPutTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    @Test
    public void putKeepsTheFileOnTheServer() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            FromStart.setUp();
            SyncVault vault = ParoleActivity.currentMaster;
            ActivityMainDev dev = Robolectric.buildActivity(ActivityMainDev.class,
                    new Intent(RuntimeEnvironment.getApplication(), ActivityMainDev.class)).setup().get();
            dev.findViewById(R.id.mvd_sync).performClick();
            ActivitySyncServer screen = FromStart.follow(dev, ActivitySyncServer.class);
            View put = screen.findViewById(R.id.sd_btnPut);
            assertTrue(put.isEnabled());
            UUID id = vault.getOrCreateUuid();
            put.performClick();
            FromStart.waitFor("kept on the server", () -> kept(server, id));

            screen.findViewById(R.id.sd_btnList).performClick();
            LazyListView sinks = screen.findViewById(R.id.sd_sinkList);
            FromStart.waitFor("listed", () -> sinks.getItems().getCount() == 1 && sinks.getItems().getViewAt(0) != null);
            ((View) sinks.getItems().getViewAt(0)).findViewById(R.id.sd_sink_get).performClick();
            FromStart.waitFor("fetched", screen::isFinishing);
            assertEquals(2, shadowOf(screen).getResultCode());
        } finally {
            server.stop();
        }
    }

    /** A file already put on the server (Put on server) is not put again: "on Server". */
    @Test
    public void putOfAFileAlreadyThereSaysOnServer() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            FromStart.publish(FromStart.setUp());
            ActivitySyncServer screen = Robolectric.buildActivity(ActivitySyncServer.class).setup().get();
            screen.findViewById(R.id.sd_btnPut).performClick();
            FromStart.idle();
            assertEquals("on Server", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    private static boolean kept(SyncServer server, UUID id) {
        try {
            return server.getVault(id) != null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
