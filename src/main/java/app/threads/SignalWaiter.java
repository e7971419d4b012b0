package app.threads;

/**
 * The waiting side of a {@link Signal}, and waits on several signals at once.
 */
public abstract class SignalWaiter {

    /** Every set() of any signal notifies this lock, so waitAny sees it. */
    static final Object ANY = new Object();

    public abstract boolean isSet();

    /** Waits until set. */
    public abstract void await();

    /** Waits at most millis ms; true when set. */
    public abstract boolean await(long millis);

    /** Waits until one of the signals is set. */
    public static void waitAny(Signal... signals) {
        waitUntil(-1, signals);
    }

    /**
     * Waits until one of the signals is set, or at most timeoutMS ms (0: not at all). True when a
     * signal is set.
     */
    public static boolean waitAnyFor(long timeoutMS, Signal... signals) {
        return waitUntil(System.currentTimeMillis() + Math.max(0, timeoutMS), signals);
    }

    /** end < 0: no time limit. An interrupt ends the wait and stays pending. */
    private static boolean waitUntil(long end, Signal[] signals) {
        synchronized (ANY) {
            while (true) {
                for (Signal s : signals) {
                    if (s != null && s.isSet()) return true;
                }
                long left = end < 0 ? 0 : end - System.currentTimeMillis();
                if (end >= 0 && left <= 0) return false;
                try {
                    ANY.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }
}
