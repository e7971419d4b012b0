// Stand-in for Google Play services (common), which is not served here: only the members the app calls.
package com.google.android.gms.common.api;

/** A result that is already known when the call returns. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
