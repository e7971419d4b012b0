package app.data;

/**
 * Gives the value that a linked list inserts for each element of its source.
 */
public interface ValueSource<T> {
    T get();
}
