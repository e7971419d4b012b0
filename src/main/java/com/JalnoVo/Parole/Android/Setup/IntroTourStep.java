package com.JalnoVo.Parole.Android.Setup;

/**
 * Step 1: the tour's navi is built, so the user can open it (which completes the step); the demo
 * list is not shown yet.
 */
class IntroTourStep extends ActivityTourBase.TourStep {
    final ActivityTourKeypa activity;

    IntroTourStep( ActivityTourKeypa activity, String html ) {
        activity.super( html );
        this.activity = activity;
    }

    @Override
    void onActiveChanged( boolean isActive ) {
        if ( isActive )
            activity.buildMenu( );
        activity.setKnotenListVisible( false );
    }
}
