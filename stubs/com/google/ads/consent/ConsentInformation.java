// Stand-in for the Google ads consent SDK, which is not available here: the members the app calls,
// under the names it calls them (isRequestLocationInEeaOrUnknown(): is the user in the EEA, or is
// that unknown). No consent
// server is reached: the user's choice is kept on the device, and the location is unknown unless a
// debug geography sets it.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final String PREFS = "consent_standin";
    private static final String KEY_STATUS = "status";
    private static ConsentInformation instance;

    private final SharedPreferences prefs;
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation(context);
        return instance;
    }

    public void setDebugGeography(DebugGeography geography) {
        debugGeography = geography;
    }

    /** True when the user is in the EEA or the location is unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return debugGeography != DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA;
    }

    public ConsentStatus getConsentStatus() {
        try {
            return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }

    /** Answers later on the main thread with the stored status; no publisher id fails. */
    public void requestConsentInfoUpdate(final String[] publisherIds,
                                         final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (publisherIds == null || publisherIds.length == 0) {
                    listener.onFailedToUpdateConsentInfo("no publisher id");
                } else {
                    listener.onConsentInfoUpdated(getConsentStatus());
                }
            }
        });
    }
}
