// Stand-in for Firebase Analytics, which is not served here: only the members the app calls.
// Events go to the log, under the tag "FirebaseAnalytics", and nowhere else.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) sb.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", sb.toString());
    }
}
