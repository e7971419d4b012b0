package app.threads;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs tasks one at a time, in the order given, on its own worker thread.
 */
public class SerialExecutor extends LoopWorker implements Executor {

    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private boolean active = true;

    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            if (!active) return;
            tasks.add(task);
        }
        restart();
    }

    /** An inactive executor drops what is queued and takes no new tasks until active again. */
    public void setActive(boolean active) {
        synchronized (tasks) {
            this.active = active;
            if (!active) tasks.clear();
        }
    }

    @Override
    protected void doWork() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e("SerialExecutor", "task", e);
            }
        }
    }
}
