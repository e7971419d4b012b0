package app.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.JalnoVo.Android.Widget.InfoBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

// Fills the info bar's ad slots with AdMob banners and asks for ad consent when needed.
public class AdBannerController implements InfoBar.OnSlotsChangedListener {
    /**
     * Created in the constructor; every binder and the visibility gate call into it, so it must
     * exist before any slot is inflated.
     */
    private ConsentManager consentManager;
    /**
     * Only ever set to true here; ad requests get their non-personalized extras from the manager,
     * not from this flag.
     */
    private boolean nonPersonalized;
    private VisibilityGate visibilityGate = new VisibilityGate();

    // Opens the consent form shortly after the first ad block is shown, if consent is still pending.
    private class VisibilityGate {
        private View anchorView;
        /**
         * Null until the consent manager first reports, so a block attached earlier waits for
         * setVisible(true) before the form can open.
         */
        private Boolean visible;
        private boolean dismissed;

        private void scheduleDismiss() {
            // Both conditions are needed: a shown block to post on and a known pending consent;
            // whichever arrives last triggers the delayed call.
            if (Boolean.TRUE.equals(visible) && anchorView != null) {
                anchorView.postDelayed(new Runnable() {
                    public void run() {
                        dismiss();
                    }
                }, 200);
            }
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            if (visible) {
                scheduleDismiss();
            } else {
                // Consent is not pending, so the gate closes for good and later blocks never open
                // the form.
                dismissed = true;
                anchorView = null;
            }
        }

        public void attachView(InfoBar.Block block) {
            // Only the first block with a view becomes the anchor; later blocks and calls after
            // dismissal are ignored.
            if (dismissed || anchorView != null || block == null || block.view == null) {
                return;
            }
            anchorView = block.view;
            scheduleDismiss();
        }

        private void dismiss() {
            // Several delayed runnables can be queued; this flag makes the form request happen at
            // most once.
            if (dismissed) {
                return;
            }
            dismissed = true;
            anchorView = null;
            consentManager.requestConsentForm();
        }
    }

    public AdBannerController(Context context, InfoBar.InfoBarCallback callback) {
        consentManager = new ConsentManager(context, callback, new ConsentManager.ConsentCallback() {
            public void onConsentReady(ConsentManager manager) {
                if (manager.isNonPersonalized()) {
                    nonPersonalized = true;
                }
                // Null-free from here on: this decides whether the gate may open the consent form.
                visibilityGate.setVisible(manager.isConsentPending());
            }
        });
    }

    private class AdViewBinder {

        private ViewGroup adPanel;
        private AdView adView;
        private InfoBar.Block adContainer;
        private ImageView inhouseImage;

        public AdViewBinder(InfoBar.Block block) {
            adContainer = block;
            // A null block leaves the binder with all views null and nothing wired or requested.
            InfoBar.Block tmb = adContainer;
            if (tmb == null) {
                return;
            }
            adView = (AdView) tmb.view.findViewById(R.id.adView);
            // in-house image, hidden once an AdMob ad has loaded
            inhouseImage = (ImageView) adContainer.view.findViewById(R.id.adInhouse);
            adPanel = (ViewGroup) adContainer.view.findViewById(R.id.adPanel);

            visibilityGate.attachView(block);

            // Forces a second layout pass shortly after inflation so the panel measures with the
            // banner in place.
            adPanel.postDelayed(new Runnable() {
                public void run() {
                    adPanel.requestLayout();
                }
            }, 100);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The in-house image stays visible until an AdMob ad actually loads, including
                    // after a failed load.
                    inhouseImage.setVisibility(View.GONE);
                }
            });

            // The ad request waits until consent is settled so the non-personalized extras reflect
            // the user's choice.
            consentManager.whenReady(new ConsentManager.ConsentCallback() {
                public void onConsentReady(ConsentManager manager) {
                    AdRequest request = manager.applyConsentExtras(
                            new AdRequest.Builder()
                                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                                    .addTestDevice("CE5E5532CFB54FE0C45CF5F80D78E69A")
                    ).build();
                    adView.loadAd(request);
                }
            });

        }

    }

    @Override
    public void onSlotsChanged(InfoBar sender, int fromIdx, int toIdx) {
        // Inflates one ad block per new slot index in the half-open range [fromIdx, toIdx); equal
        // indices add nothing.
        while (fromIdx < toIdx) {
            new AdViewBinder(sender.inflateBlock(R.layout.ad_mob_wrapper));
            fromIdx += 1;
        }
        // Runs after inflating, so it sees the new blocks as attached.
        sender.removeDetached();
    }

}
