package app.data;

/**
 * Makes the wrapper of a value for a WrapperList and tells the value of a wrapper.
 */
public interface WrapperAdapter<T, C> {

    /**
     * The wrapper for value, reusing recycled when it is not null; with a null value the recycled
     * wrapper is being released.
     */
    C adapt(T value, C recycled);

    T get(C wrapper);
}
