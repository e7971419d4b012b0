package util.core;

import java.util.Comparator;

/**
 * Comparator that accepts and considers `null` values, choosing to place nulls as
 * the lowest values.
 */
public class NullsFirstComparator<T> implements Comparator<T> {

    private final Comparator<T> comparator;

    public NullsFirstComparator(Comparator<T> comparator) {
        if (comparator == null) throw new NullPointerException();
        this.comparator = comparator;
    }

    @Override
    public int compare(T o1, T o2) {
        if (o1 == null) return o2 == null ? 0 : -1;
        if (o2 == null) return 1;
        return comparator.compare(o1, o2);
    }

}
