package core.app.hydrate;

/**
 * A lock that a store holds while data moves into it. The thread that acquired it may acquire it
 * again; other threads wait for it (or give up at once when they do not wait).
 */
public class AccessLock {

    private Thread owner;

    public synchronized boolean acquire(boolean wait) {
        Thread self = Thread.currentThread();
        while (owner != null && owner != self && owner.isAlive()) {
            if (!wait)
                return false;
            try {
                wait(50L);
            } catch (InterruptedException ex) {
                self.interrupt();
                return false;
            }
        }
        owner = self;
        return true;
    }
}
