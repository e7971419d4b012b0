package app.hydrate;

/**
 * Something holding stored data that can be given up.
 */
public interface Releasable {
    void release();
}
