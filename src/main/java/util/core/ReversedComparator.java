/*
 * Reverses a non-null base comparator by calling it with the arguments swapped.
 */
package util.core;

import java.util.Comparator;

/**
 * {@link Comparator} that reverses another comparator.
 */
public class ReversedComparator<T> implements Comparator<T> {

    public final Comparator<T> comparator;

    public ReversedComparator(Comparator<T> base) {
        if (base == null) throw new NullPointerException();
        this.comparator = base;
    }

    @Override
    public int compare(T o1, T o2) {
        // Swapping the arguments instead of negating the result also works when the base returns
        // Integer.MIN_VALUE.
        return comparator.compare(o2, o1);
    }
}
