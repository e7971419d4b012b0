// Stand-in for the Google ads consent SDK, which is not available here: the members the app calls.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
