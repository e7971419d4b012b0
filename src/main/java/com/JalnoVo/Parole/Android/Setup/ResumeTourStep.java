package com.JalnoVo.Parole.Android.Setup;

/**
 * Step 4: the demo list stays shown; resizing its rows completes the step.
 */
class ResumeTourStep extends ActivityTourBase.TourStep {
    final ActivityTourKeypa activity;

    ResumeTourStep( ActivityTourKeypa activity, String html, boolean autoAdvance ) {
        activity.super( html, autoAdvance );
        this.activity = activity;
    }

    @Override
    void onActiveChanged( boolean isActive ) {
        activity.setKnotenListVisible( true );
    }
}
