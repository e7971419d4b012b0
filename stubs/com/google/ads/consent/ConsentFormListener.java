// Stand-in for the Google ads consent SDK, which is not available here: the members the app calls,
// under the names it calls them: onConsentFormLoaded() when the form has loaded, onConsentFormOpened()
// when it has opened.
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
