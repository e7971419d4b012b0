package app.threads;

/**
 * A flag that threads wait on: set() releases every waiter until reset() closes it again.
 */
public class Signal extends SignalWaiter {

    private volatile boolean set;

    public Signal(boolean initiallySet) {
        this.set = initiallySet;
    }

    public void set() {
        synchronized (this) {
            set = true;
            notifyAll();
        }
        synchronized (ANY) {
            ANY.notifyAll();
        }
    }

    public synchronized void reset() {
        set = false;
    }

    @Override
    public synchronized boolean isSet() {
        return set;
    }

    /** Waits until the flag is set; an interrupt ends the wait early and stays pending. */
    @Override
    public synchronized void await() {
        try {
            while (!set) wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits at most millis ms (0: not at all); true when the flag is set. */
    @Override
    public synchronized boolean await(long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!set) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return set;
    }

    /** Waits until every signal is set. */
    public static void awaitAll(Signal[] signals) {
        for (Signal s : signals) {
            if (s != null) s.await();
        }
    }
}
