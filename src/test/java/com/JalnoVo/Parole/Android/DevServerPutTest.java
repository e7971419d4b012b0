package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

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
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.Android.File.ActivitySyncServer;
import com.JalnoVo.Parole.chooser.file.request.ActivityResultData;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * The developer screen's server screen (started by intent: nothing leads to the developer screen)
 * puts the setup's file on the server with the app's offer ticket, and gets a file from there.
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
     * The put's exchange answers with an error (StartupTask wants the file's
     * account note, which only a paid account has): the node selected in the tree stays in its
     * folder and the file keeps the lists it had.
     */
    @Test
    public void aPutLeavesTheSelectedNodeAndTheLists() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            ActivityClassic tree = FromStart.tree();
            Knoten pond = ClassicTreeTest.add(tree, "Pond");
            Knoten folder = pond.getParent();
            assertSame(pond, ParoleActivity.currentMaster.getCurrent());
            List<VaultItem> lists = new ArrayList<>(ParoleActivity.currentMaster.getLists());
            ActivityMainDev dev = Robolectric.buildActivity(ActivityMainDev.class,
                    new Intent(RuntimeEnvironment.getApplication(), ActivityMainDev.class)).setup().get();
            dev.findViewById(R.id.mvd_sync).performClick();
            ActivitySyncServer screen = FromStart.follow(dev, ActivitySyncServer.class);
            String answer = put(screen.findViewById(R.id.sd_btnPut));
            assertTrue(answer, answer.endsWith("redirect 0"));
            assertSame(folder, pond.getParent());
            assertTrue(folder.getChildren().contains(pond));
            assertEquals(lists, new ArrayList<>(ParoleActivity.currentMaster.getLists()));
        } finally {
            server.stop();
        }
    }

    /**
     * The developer screen's Get: the file put on the server (Put on server) is listed and fetched;
     * the developer screen opens it (ParoleActivity.applyOpenResult, what the server screen hands back).
     */
    @Test
    public void getOpensTheFetchedFile() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            FromStart.publish(FromStart.setUp());
            ActivityMainDev dev = Robolectric.buildActivity(ActivityMainDev.class,
                    new Intent(RuntimeEnvironment.getApplication(), ActivityMainDev.class)).setup().get();
            dev.findViewById(R.id.mvd_sync).performClick();
            Intent call = shadowOf(dev).peekNextStartedActivity();
            ActivitySyncServer screen = FromStart.follow(dev, ActivitySyncServer.class);
            screen.findViewById(R.id.sd_btnList).performClick();
            LazyListView sinks = screen.findViewById(R.id.sd_sinkList);
            FromStart.waitFor("listed", () -> (sinks.getItems().getCount() == 1) && (sinks.getItems().getViewAt(0) != null));
            ((View) sinks.getItems().getViewAt(0)).findViewById(R.id.sd_sink_get).performClick();
            FromStart.waitFor("fetched", screen::isFinishing);
            ActivityResultData fetched = new ActivityResultData();
            fetched.readFrom(shadowOf(screen).getResultIntent());
            assertNotEquals(fetched.path.get(), BaumHandler.instance.currentPath);
            shadowOf(dev).receiveResult(call, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            FromStart.idle();
            assertEquals(fetched.path.get(), BaumHandler.instance.currentPath);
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
