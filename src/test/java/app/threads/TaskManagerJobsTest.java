package app.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs run their actions on worker threads, report progress through spans, stop when cancelled
 * and keep the errors their workers post.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerJobsTest {

    @Test
    public void workerReportsProgressAndStopsOnCancel() throws Exception {
        TaskManager.putCode(77, 4242);
        final Signal running = new Signal(false);
        final boolean[] sawCancel = new boolean[1];
        final TaskManager.Job job = new TaskManager.Job("owner", 0);
        assertSame(job, TaskManager.findJobById(job.index));
        job.startThreadWith("progress", null, new TaskManager.Action() {
            @Override
            public void run() throws Exception {
                assertSame(job, TaskManager.currentJob());
                // as SyncVault's progress: one span, its phase code set by the worker
                TaskManager.Span span = new TaskManager.Span();
                span.setCode(77);
                span.startRun(200, (byte) 1);
                span.addProgress(50);
                running.set();
                while (!TaskManager.isThreadCanceled()) Thread.sleep(5);
                sawCancel[0] = true;
            }
        });
        assertTrue(running.await(5000));

        List<TaskManager.Span> spans = job.getActiveSpans();
        assertEquals(1, spans.size());
        TaskManager.Span.SpanData data = spans.get(0).getPrevious();
        assertEquals(4242, data.limit);
        assertEquals(25f, data.percent(), 0.001f);
        assertFalse(data.done);

        job.finish();
        assertTrue(job.getDoneFlag().await(0));
        for (int i = 0; i < 500 && !sawCancel[0]; i++) Thread.sleep(10);
        assertTrue(sawCancel[0]);
        assertNull(TaskManager.findJobById(job.index));

        // off the workers, a cancel request marks the calling thread only (one of its own, so
        // that the mark stays out of other tests)
        final boolean[] seen = new boolean[3];
        Thread caller = new Thread(() -> {
            seen[0] = TaskManager.isThreadCanceled();
            seen[1] = TaskManager.requestCancel();
            seen[2] = TaskManager.isThreadCanceled();
        });
        caller.start();
        caller.join();
        assertFalse(seen[0]);
        assertFalse(seen[1]);
        assertTrue(seen[2]);
        assertFalse(TaskManager.isThreadCanceled());
    }

    @Test
    public void postedErrorsKeepTheirCodes() throws Exception {
        final IOException io = new IOException("net");
        final IllegalStateException crash = new IllegalStateException("crash");
        TaskManager.Job job = new TaskManager.Job("owner", 0);
        job.startThreadWith("failing", null, new TaskManager.Action() {
            @Override
            public void run() {
                TaskManager.postError(5, io);
                throw crash;
            }
        });
        assertTrue(job.getDoneFlag().await(5000));
        assertTrue(job.hasFailures());
        assertSame(crash, job.getLastError());
        TaskManager.Event first = job.pollFatalEvent();
        assertEquals(TaskManager.Event.TYPE_ERROR, first.type);
        assertEquals(5, first.code);
        assertSame(io, first.error);
        TaskManager.Event second = job.pollFatalEvent();
        assertSame(crash, second.error);
        assertEquals(0, second.code);
        assertEquals(TaskManager.Event.TYPE_END, job.pollFatalEvent().type);
    }
}
