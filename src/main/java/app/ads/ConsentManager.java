package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import util.core.AppLog;

import com.JalnoVo.Android.Widget.InfoBar;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

//
// Manages the ad consent state
// and shows the EU consent form, if needed
//
public class ConsentManager {
    private final Context context;
    private InfoBar.InfoBarCallback callback;
    private ConsentFormHandler formHandler = new ConsentFormHandler();
    private boolean consentNeeded;
    /**
     * Three states: null while the consent status is still unknown, TRUE when the user must still
     * choose, FALSE once ads may be requested.
     */
    private Boolean consentPending = null; // until ready
    /**
     * Run once when the state is first known, even after a failed update; waiting callbacks need a
     * settled consent.
     */
    private ArrayList<ConsentCallback> readyCallbacks = new ArrayList<>();
    private ArrayList<ConsentCallback> waitingCallbacks = new ArrayList<>();
    private boolean euDebug;

    // consent state shared by all instances
    private static class ConsentState {
        private ConsentStatus status = ConsentStatus.UNKNOWN;
        private boolean ready = false;

        /**
         * Non-main instances start as a snapshot of the shared state; the shared one itself starts
         * UNKNOWN and not ready.
         */
        public ConsentState(boolean main) {
            if (!main) {
                status = sharedState.status;
                ready = sharedState.ready;
            }

        }

    }

    /**
     * Static, so a status fetched by one manager lets later managers skip the network request.
     */
    private static ConsentState sharedState = new ConsentState(true);

    private void flushWaiting() {
        // only once consent is settled
        if (!Boolean.FALSE.equals(consentPending))
            return;

        for (ConsentCallback callback : waitingCallbacks) {
            callback.onConsentReady(this);
        }
        waitingCallbacks.clear();
    }

    private void flushReady() {
        for (ConsentCallback callback : readyCallbacks) {
            callback.onConsentReady(this);
        }
        readyCallbacks.clear();
    }

    ConsentManager(final Context context, InfoBar.InfoBarCallback callback, ConsentCallback readyCallback) {
        this.context = context;
        this.callback = callback;
        if (readyCallback != null)
            readyCallbacks.add(readyCallback);
        euDebug = context.getResources().getBoolean(R.bool.adMob_testEU);
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        if (euDebug)
            consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        // The debug flag forces the consent path even where the library reports no need, so it can
        // be tested outside the EEA.
        consentNeeded = euDebug || consentInformation.isRequestLocationInEeaOrUnknown();

        if (!consentNeeded) {
            consentPending = false;
            // The status stays UNKNOWN here, so a later manager needing consent would treat it as
            // pending.
            sharedState.ready = true;
            flushReady();
            flushWaiting();
        } else {
            if (sharedState.ready) {
                // A cached UNKNOWN means the user has not chosen yet, so this instance starts
                // pending.
                consentPending = sharedState.status == ConsentStatus.UNKNOWN;
                flushReady();
                flushWaiting();
            } else {
                String[] publisherIds = {context.getResources().getString(R.string.adMob_publisherId)};
                consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        sharedState.status = consentStatus;
                        sharedState.ready = true;
                        // UNKNOWN after a successful update means the form has to be shown before
                        // ads load.
                        consentPending = consentStatus == ConsentStatus.UNKNOWN; // true -> consent screen
                        flushReady();
                        flushWaiting();
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // on failure only the ready callbacks run
                        consentPending = true;
                        flushReady();
                    }
                });
            }
        }
    }

    public boolean isNonPersonalized() {
        return sharedState.status == ConsentStatus.NON_PERSONALIZED;
    }

    private class ConsentFormHandler extends ConsentFormListener {

        private boolean showRequested;
        private boolean formLoaded;
        private ConsentForm form;

        private void showFormIfReady() {
            if (!formLoaded)
                return;
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // A finishing activity cannot host the form, so the show request is dropped and
                // not retried.
                if (activity.isFinishing())
                    return;
            }
            form.show();
        }

        @Override
        public void onConsentFormLoaded() {
            formLoaded = true;
            if (showRequested)
                showFormIfReady();

        }

        @Override
        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
            // Ad-free is checked first; in that branch consent stays pending and queued ad
            // requests keep waiting.
            if (userPrefersAdFree && callback != null && callback.isDone()) {
                // user chose the ad-free option
                callback.reset();
            } else if (consentStatus != ConsentStatus.UNKNOWN) {
                // consent given, release the waiting ad requests
                consentPending = false;
                // Writing the shared state lets later managers start with consent settled and skip
                // the form.
                sharedState.status = consentStatus;
                sharedState.ready = true;
                flushWaiting();
            }
        }

        @Override
        public void onConsentFormError(String errorDescription) {
            AppLog.warnWithListener("consent", errorDescription);
        }

        @Override
        public void onConsentFormOpened() {
        }

        public void loadForm() {
            // The form is built and loaded at most once; a second request only relies on the
            // loaded flag.
            if (form != null)
                return;
            URL privacyUrl;
            try {
                privacyUrl = new URL(context.getResources().getString(R.string.adMob_privacyUrl));
                ConsentForm.Builder builder = new ConsentForm.Builder(context, privacyUrl).withListener(this).withPersonalizedAdsOption().withNonPersonalizedAdsOption();
                // The extra builder option is added only when the callback reports done, the same
                // condition the ad-free close branch checks.
                if (callback != null && callback.isDone())
                    builder = builder.withAdFreeOption();
                form = builder.build();
                form.load();
            } catch (MalformedURLException e) {
                AppLog.warnWithListener("consent", "url", e);
            }
        }

        public void showForm() {
            // Set before loading, so if the form finishes loading later it is shown then.
            showRequested = true;
            loadForm();
            showFormIfReady();
        }

    }

    // shows the consent form unless the info bar callback reports it is not busy
    public void requestConsentForm() {
        // A null callback always lets the form show; otherwise it shows only while the callback
        // reports busy.
        if (callback != null && !callback.isBusy()) {
            return;
        }

        formHandler.showForm();
    }

    public interface ConsentCallback {
        void onConsentReady(ConsentManager sender);
    }

    // runs the callback now if consent is settled, otherwise once it is
    public void whenReady(final ConsentCallback callback) {
        if (callback == null)
            return;
        // Callbacks run synchronously when settled, so a caller may see its callback run before
        // whenReady returns.
        if (Boolean.FALSE.equals(consentPending))
            callback.onConsentReady(this);
        else
            waitingCallbacks.add(callback);
    }

    // true while the user still has to give consent
    public boolean isConsentPending() {
        return Boolean.TRUE.equals(consentPending);
    }

    public AdRequest.Builder applyConsentExtras(AdRequest.Builder builder) {
        // A null builder is returned unchanged; personalized consent adds no extras.
        if (builder != null && isNonPersonalized()) {
            Bundle bundle = new Bundle();
            // The "npa" extra set to "1" asks AdMob for non-personalized ads.
            bundle.putString("npa", "1");
            builder = builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        return builder;
    }


}
