package app.data;

import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

import util.func.AttachCallback;
import util.func.Computation;

/**
 * The task queue of a SyncDomain. Tasks run one after the other on the calling thread; a task
 * queued while another runs waits until that one is done. After the queue has drained, the
 * callback runs (the domain flushes its lists). A computation waits while another thread runs
 * tasks.
 */
class Dispatcher {

    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean running;
    /** Held by the thread that runs the tasks, or a computation and the tasks around it. */
    private final ReentrantLock runLock = new ReentrantLock();
    private AttachCallback callback;
    private Dispatcher mergedInto;

    void setCallback(AttachCallback callback) {
        this.callback = callback;
    }

    private synchronized Dispatcher target() {
        Dispatcher d = this;
        while (d.mergedInto != null)
            d = d.mergedInto;
        return d;
    }

    /**
     * Runs the queue unless it is running already (then the caller is a task of it).
     */
    private void drain() {
        synchronized (this) {
            if (running)
                return;
            running = true;
        }
        boolean cleared = false;
        runLock.lock();
        try {
            while (true) {
                Runnable next;
                synchronized (this) {
                    next = queue.poll();
                    if (next == null) {
                        running = false;
                        cleared = true;
                    }
                }
                if (next == null)
                    break;
                next.run();
            }
        } finally {
            runLock.unlock();
            if (!cleared) {
                synchronized (this) {
                    running = false;
                }
            }
        }
        AttachCallback cb = callback;
        if (cb != null)
            cb.run();
    }

    void enqueue(AttachCallback task) {
        Dispatcher d = target();
        synchronized (d) {
            d.queue.add(task);
        }
        d.drain();
    }

    void enqueueLater(AttachCallback task) {
        enqueue(task);
    }

    <T> void enqueueTask(Op<T> op) {
        enqueue(op);
    }

    /**
     * Runs the queued tasks, then computation, and returns its result; inside a running task the
     * computation runs at once, while another thread runs them it waits until they are done.
     */
    <T> T execute(Computation<T> computation) {
        Dispatcher d = target();
        synchronized (d) {
            if (d.running && d.runLock.isHeldByCurrentThread())
                return computation.compute();
        }
        d.runLock.lock();
        try {
            d.drain();
            T result = computation.compute();
            d.drain();
            return result;
        } finally {
            d.runLock.unlock();
        }
    }

    <T> T executeLater(Computation<T> computation) {
        return execute(computation);
    }

    /**
     * Hands the queued tasks to other, which runs all later work of this dispatcher.
     */
    void merge(Dispatcher other) {
        Dispatcher d = other.target();
        if (d == this)
            return;
        synchronized (this) {
            synchronized (d) {
                d.queue.addAll(queue);
                queue.clear();
            }
            mergedInto = d;
        }
    }
}
