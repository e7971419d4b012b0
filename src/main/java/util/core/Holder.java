package util.core;

/**
 * A value that an inner class may set for its caller.
 */
public class Holder<T> {
    public T value;
}
