// Stand-in for the AdMob SDK (Google Mobile Ads), which is not available here: the members the
// app calls. Receives what becomes of an ad request.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
