package com.JalnoVo.Parole.Android.Setup;

/**
 * Step 3: the demo list is shown; opening an entry's context menu completes the step.
 */
class ContextTourStep extends ActivityTourBase.TourStep {
    final ActivityTourKeypa activity;

    ContextTourStep( ActivityTourKeypa activity, String html ) {
        activity.super( html );
        this.activity = activity;
    }

    @Override
    void onActiveChanged( boolean isActive ) {
        activity.setKnotenListVisible( true );
    }
}
