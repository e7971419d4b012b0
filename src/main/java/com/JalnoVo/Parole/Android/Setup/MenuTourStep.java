/*
 * Tour step that shows the activity_tour menu item on its first activation and refreshes the
 * activity menu on every activation.
 */
package com.JalnoVo.Parole.Android.Setup;

import com.JalnoVo.Video.R;

class MenuTourStep extends ActivityTourBase.TourStep {
    final ActivityTourKeypa activity;

    MenuTourStep( ActivityTourKeypa activity, String html ) {
        activity.super( html );
        this.activity = activity;
    }

    @Override
    void onActiveChanged( boolean isActive ) {
        // when need to show:
        if ( isActive )
            activity.showMenuItem( R.menu.activity_tour );
        activity.refreshMenu( );
    }
}
