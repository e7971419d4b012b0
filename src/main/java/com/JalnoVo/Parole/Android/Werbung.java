/*
 * Fragment that inflates an ad container and schedules delayed calls to reloadAd, or hides the
 * container when ads are not wanted.
 */
package com.JalnoVo.Parole.Android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.JalnoVo.Video.R;

public class Werbung extends Fragment {

    private View adView;

    public void reloadAd() {
        // Does nothing in this version.
    }

    /**
     * Post an ad refresh.
     */
    public void scheduleAdRefresh() {
        // adView is set only in onCreateView, so calls made before then are ignored.
        if (adView == null) {
            return;
        }

        final ParolePluginManager pm = ParoleSettings.instance.pluginManager;
        if (pm == null) {
            return;
        }

        // Hiding needs all three at once: ad free, showInfo off and requiresAds false. The
        // container is then set GONE, which frees its layout space, and no refresh is posted.
        if ((pm.isAdFree() && !ParoleSettings.instance.showInfo.getValue()) && !pm.requiresAds()) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
            return;
        }

        // The delay is 30100 when skipIntro is off and 100 when it is on; postDelayed reads it as
        // milliseconds.
        long refreshAfter = !ParoleSettings.instance.skipIntro.getValue() ? 30100L : 100L;

        adView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadAd();
                }
            }, refreshAfter);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        adView = inflater.inflate(R.layout.werbung_container, container, false);
        return adView;
    }
}
