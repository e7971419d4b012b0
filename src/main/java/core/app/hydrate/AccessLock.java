package core.app.hydrate;

/**
 * A lock that a store holds while data moves into it. The thread that acquired it may acquire it
 * again; other threads wait for it (or give up at once when they do not wait) until it is released.
 */
public class AccessLock {

    private Thread owner;
    private int holds;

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
        holds = owner == self ? holds + 1 : 1;
        owner = self;
        return true;
    }

    /** Ends a move of the thread that acquired the lock; once all have ended, a waiting thread takes it. */
    public synchronized void release() {
        if (owner == Thread.currentThread() && --holds == 0) {
            owner = null;
            notifyAll();
        }
    }
}
