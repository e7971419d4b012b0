package util.func;

/**
 * Receives the items of a list one after the other.
 */
public interface ListFlusher<T> {
    void accept(T item);
}
