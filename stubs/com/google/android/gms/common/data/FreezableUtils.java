// Stand-in for Google Play services (common), which is not served here: only the members the app calls.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    public static <T, E extends Freezable<T>> ArrayList<T> freezeIterable(Iterable<E> items) {
        ArrayList<T> result = new ArrayList<>();
        for (E item : items) result.add(item.freeze());
        return result;
    }
}
