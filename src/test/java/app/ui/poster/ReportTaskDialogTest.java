package app.ui.poster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.threads.Signal;
import app.threads.TaskManager;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.StringIds;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A ReportTask runs its work on a job and shows it in a ReportDialog hosted by a ReportFragment:
 * progress rows in the details, cancel, retry after a failure, continuing in the background, and
 * a headless start that reports through the anchor instead of a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTaskDialogTest {

    private Activity activity;
    private DialogManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new DialogManager(activity);
        ReportTask.attachActivity(activity);
    }

    /** Runs main-thread tasks one at a time (the dialog polls by reposting) until done. */
    private static void pump(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!looper.isIdle()) looper.runOneTask();
            Thread.sleep(1);
        }
        assertTrue(done.getAsBoolean());
    }

    private static ReportDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ReportDialog && d.isShowing() ? (ReportDialog) d : null;
    }

    /** Work that reports progress and then waits; the first run fails once when asked to. */
    private class Work extends ReportTask {
        final Signal running = new Signal(false);
        final Signal release = new Signal(false);
        boolean failFirst;
        boolean background;
        int runs;
        Boolean closedCanceling;
        boolean autoDismissed;

        Work() {
            super(manager, StringIds.bericht_title_background);
        }

        @Override
        protected void doWork() throws Exception {
            progressInfo.setLabel("copying");
            progressInfo.startRun(100, (byte) 0);
            progressInfo.addProgress(30);
            while (true) {
                runs++;
                if (failFirst && runs == 1) {
                    TaskManager.postError(0, new IOException("disk full"));
                    // parks until the dialog's retry starts it again
                    if (!TaskManager.requestCancel()) return;
                    continue;
                }
                break;
            }
            running.set();
            while (!release.isSet() && !TaskManager.isThreadCanceled()) Thread.sleep(5);
        }

        @Override
        protected boolean isBackgroundAllowed() {
            return background;
        }

        @Override
        protected void onDetailsToggled(boolean closed) {
            closedCanceling = closed;
        }

        @Override
        protected void onAutoDismiss() {
            autoDismissed = true;
        }
    }

    @Test
    public void detailsShowProgressAndCancelStopsTheWork() throws Exception {
        final Work work = new Work();
        work.start();
        pump(() -> shownDialog() != null && work.running.isSet());
        final ReportDialog dialog = shownDialog();
        assertEquals(View.GONE, dialog.findViewById(IdRes.wbd_background).getVisibility());

        dialog.findViewById(IdRes.wbd_details).performClick();
        final ViewGroup rows = dialog.findViewById(IdRes.wbd_berichte);
        assertEquals(View.VISIBLE, rows.getVisibility());
        pump(() -> rows.getChildCount() == 1
                && ((TextView) rows.getChildAt(0).findViewById(IdRes.wbf_msg)).getText().length() > 0);
        View row = rows.getChildAt(0);
        assertEquals("copying", ((TextView) row.findViewById(IdRes.wbf_msg)).getText().toString());
        assertTrue(((TextView) row.findViewById(IdRes.wbf_progressText)).getText().toString()
                .startsWith("30 / 100"));

        dialog.findViewById(IdRes.wbd_cancel).performClick();
        assertTrue(work.getJob().isFinished());
        // the dialog's result reaches the task with the dismiss message
        pump(() -> work.closedCanceling != null);
        assertFalse(dialog.isShowing());
        assertEquals(Boolean.TRUE, work.closedCanceling);
    }

    @Test
    public void retryAfterFailureThenFinishes() throws Exception {
        final Work work = new Work();
        work.failFirst = true;
        work.start();
        pump(() -> shownDialog() != null
                && shownDialog().findViewById(IdRes.wbd_retry).getVisibility() == View.VISIBLE);
        ReportDialog dialog = shownDialog();
        TextView error = dialog.findViewById(IdRes.wbd_err);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("disk full", error.getText().toString());

        dialog.findViewById(IdRes.wbd_retry).performClick();
        pump(() -> work.running.isSet());
        assertEquals(2, work.runs);
        work.release.set();
        pump(() -> work.autoDismissed);
        assertFalse(dialog.isShowing());
        assertNull(work.closedCanceling);
    }

    @Test
    public void backgroundButtonLeavesTheWorkRunning() throws Exception {
        final Work work = new Work();
        work.background = true;
        work.start();
        pump(() -> shownDialog() != null && work.running.isSet());
        ReportDialog dialog = shownDialog();
        View background = dialog.findViewById(IdRes.wbd_background);
        assertEquals(View.VISIBLE, background.getVisibility());
        background.performClick();
        assertTrue(dialog.isBackgroundRequested());
        pump(() -> !work.getJob().isRunnable());
        assertFalse(dialog.isShowing());
        assertFalse(work.getJob().isFinished());
        work.release.set();
        assertTrue(work.getJob().getDoneFlag().await(5000));
    }

    @Test
    public void workEndingAfterTheScreenCameBackIsReported() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        activity = screen.get();
        manager = new DialogManager(activity);
        ReportTask.attachActivity(activity);
        final Work work = new Work();
        work.start();
        pump(() -> shownDialog() != null && work.running.isSet());
        ReportDialog dialog = shownDialog();

        // the user leaves for another app and comes back to the same screen
        screen.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        work.release.set();
        pump(() -> work.autoDismissed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void headlessStartShowsNoDialogAndReportsThroughTheAnchor() throws Exception {
        final Boolean[] shown = new Boolean[1];
        ReportTask task = new ReportTask(manager, StringIds.bericht_title_background) {
            @Override
            protected void doWork() {
            }

            @Override
            protected void onShown(android.content.Context context, boolean failed, boolean errors) {
                shown[0] = failed;
            }
        };
        task.startHeadless();
        assertTrue(task.getJob().getDoneFlag().await(5000));
        pump(() -> shown[0] != null);
        assertFalse(shown[0]);
        assertNull(shownDialog());
        assertEquals(0, activity.getFragmentManager().getFragments().size());
    }
}
