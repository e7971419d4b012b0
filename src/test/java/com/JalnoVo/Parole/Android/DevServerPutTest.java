package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Parole.Android.File.ActivitySyncServer;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * The developer screen's server screen (started by intent: nothing leads to the developer screen)
 * puts the setup's file on the server with the app's offer ticket.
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

    /**
     * The put's exchange answers with an error (the first commit's StartupTask wants the file's
     * account note, which only a paid account has): the server keeps nothing, so a second Put
     * answers as the first.
     */
    @Test
    public void aSecondPutAnswersAsTheFirst() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            FromStart.setUp();
            ActivityMainDev dev = Robolectric.buildActivity(ActivityMainDev.class,
                    new Intent(RuntimeEnvironment.getApplication(), ActivityMainDev.class)).setup().get();
            dev.findViewById(R.id.mvd_sync).performClick();
            ActivitySyncServer screen = FromStart.follow(dev, ActivitySyncServer.class);
            View put = screen.findViewById(R.id.sd_btnPut);
            assertTrue(put.isEnabled());
            String first = put(put);
            assertTrue(first, first.endsWith("redirect 0"));
            assertEquals(first, put(put));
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

    /** Put pressed; the error that its dialog shows once the put has ended, the dialog then closed. */
    private static String put(View put) throws InterruptedException {
        put.performClick();
        FromStart.waitFor("answered", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(IdRes.wbd_err).getVisibility() == View.VISIBLE);
        String error = ((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes.wbd_err)).getText().toString();
        ShadowDialog.getLatestDialog().dismiss();
        FromStart.idle();
        return error;
    }
}
