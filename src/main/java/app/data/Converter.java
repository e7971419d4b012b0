package app.data;

/**
 * Turns an element of one linked list into the element of the other.
 */
public interface Converter<S, D> {
    D get(S item);
}
