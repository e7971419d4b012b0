/*
 * Menu button that clears the notifier's entries and then starts the tour. It is offered only
 * within two days after setup completed, and only when the tour has not been taken, a tour
 * activity is configured and the hasTour resource is true.
 */
package com.JalnoVo.Parole.Android;

import android.content.res.Resources;

import app.hydrate.Timestamp;

import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Video.R;

class TourMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    TourMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        navi.activity.getNotifier().clearEntries();

        new TourAction(this);
    }

    @Override
    protected boolean canPerform() {
        if (ParoleSettings.instance.tourTaken.getValue())
            { return false; }

        if (SetupConfig.instance.tourActivity == null)
            { return false; }  // kein Tutorial konfiguriert

        Resources res = navi.activity.getResources();
        if (!res.getBoolean(R.bool.hasTour))
            { return false; }

        long setupAt = ParoleSettings.instance.setupCompletedAt.getValue();
        if (setupAt <= 0)
            { return false; }  // Setup noch nicht ok

        // The timestamp is built from setupAt, so diff is the time elapsed since setup.
        Timestamp now = Timestamp.fromMillis(setupAt);
        long diff = now.elapsedMillis();
        // 48 hours are 172,800,000 ms, well within int range; for example, a setup 47 hours ago
        // passes and one 49 hours ago does not.
        if (diff > 48*60*60*1000)    // 2 Tage Zeit
            { return false; }  // veraltet
        return true;
    }
}
