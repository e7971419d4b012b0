package app.data;

/**
 * What a PlaceholderList shows at a position: the value, its index in the underlying list (-1 once
 * it is gone), the visible position, and whether the slot is only prefetched.
 */
public class Placeholder<T> {

    public final T value;
    public final int index;
    public final int position;
    public final boolean detached;

    public Placeholder(T value, int index, int position, boolean detached) {
        this.value = value;
        this.index = index;
        this.position = position;
        this.detached = detached;
    }
}
