package util.func;

/**
 * Tells whether an item is the one searched for.
 */
public interface Matcher<T> {
    boolean matches(T item);
}
