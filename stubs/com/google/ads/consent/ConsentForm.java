// Stand-in for the Google ads consent SDK, which is not available here: the members the app calls,
// under the names it calls them. Builder: withPersonalizedAdsOption() offers personalized ads,
// withNonPersonalizedAdsOption() non-personalized ads, withAdFreeOption() the ad-free option, build()
// builds. Form: load() loads, show() shows. The form is a plain dialog with the offered choices; the
// choice is stored and handed to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private final Builder builder;
    private boolean loaded;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    /** Loads the form: with no privacy policy URL it fails, else it reports loaded. */
    public void load() {
        if (builder.privacyUrl == null) {
            if (builder.listener != null) builder.listener.onConsentFormError("no privacy policy url");
            return;
        }
        loaded = true;
        if (builder.listener != null) builder.listener.onConsentFormLoaded();
    }

    /** Shows the loaded form. */
    public void show() {
        if (!loaded) {
            if (builder.listener != null) builder.listener.onConsentFormError("form not loaded");
            return;
        }
        final List<String> labels = new ArrayList<String>();
        final List<ConsentStatus> results = new ArrayList<ConsentStatus>();
        if (builder.personalized) {
            labels.add("Personalized ads");
            results.add(ConsentStatus.PERSONALIZED);
        }
        if (builder.nonPersonalized) {
            labels.add("Non-personalized ads");
            results.add(ConsentStatus.NON_PERSONALIZED);
        }
        if (builder.adFree) {
            labels.add("Ad-free version");
            results.add(null);
        }
        new AlertDialog.Builder(builder.context)
                .setTitle("Ads")
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close(results.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (builder.listener != null)
                            builder.listener.onConsentFormClosed(ConsentStatus.UNKNOWN, false);
                    }
                })
                .show();
        if (builder.listener != null) builder.listener.onConsentFormOpened();
    }

    /** status null: the user asked for the ad-free version. */
    void close(ConsentStatus status) {
        ConsentStatus result = status == null ? ConsentStatus.UNKNOWN : status;
        if (status != null) ConsentInformation.getInstance(builder.context).setConsentStatus(status);
        if (builder.listener != null) builder.listener.onConsentFormClosed(result, status == null);
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
