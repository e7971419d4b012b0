// Stand-in for Crashlytics, which is not served here: only the members the app calls, under the
// names the app calls them by. Reports go to the log, under the tag "Crashlytics", and nowhere else.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private Crashlytics() {
    }

    /** Reports a caught throwable. */
    public static void logException(Throwable t) {
        Log.w("Crashlytics", "non-fatal", t);
    }

    /** Adds a line to the crash log. */
    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
