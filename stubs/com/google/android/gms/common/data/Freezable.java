// Stand-in for Google Play services (common), which is not served here: only the members the app calls.
package com.google.android.gms.common.data;

public interface Freezable<T> {
    /** A copy that stays valid after the buffer it came from is released. */
    T freeze();
}
