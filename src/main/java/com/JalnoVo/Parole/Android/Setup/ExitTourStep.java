package com.JalnoVo.Parole.Android.Setup;

/**
 * Step 5: leaving (lock and exit in the navi, a long press on the title or turning the device
 * over) completes the step; the demo list is hidden again.
 */
class ExitTourStep extends ActivityTourBase.TourStep {
    final ActivityTourKeypa activity;

    ExitTourStep( ActivityTourKeypa activity, String html ) {
        activity.super( html );
        this.activity = activity;
    }

    @Override
    void onActiveChanged( boolean isActive ) {
        activity.setKnotenListVisible( false );
    }
}
