package app.threads;

import util.func.AttachCallback;

/**
 * Receives a change as work to run.
 */
public interface ChangeListener {
    void onChange(AttachCallback cb);
}
