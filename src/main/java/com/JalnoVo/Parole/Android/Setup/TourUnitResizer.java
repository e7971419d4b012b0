/*
 * Row-size resizer for the tour list that copies each new size into the activity's zoom field and
 * resets the list's scroll padding. It reports onLayoutChanged only while the activity is resumed.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.graphics.RectF;

import com.JalnoVo.Android.Widget.LazyListView;

class TourUnitResizer extends LazyListView.ScalingUnitResizer {
    final ActivityTourBase activity;

    TourUnitResizer( ActivityTourBase activity, LazyListView lazyer, float min, float max, boolean u ) {
        lazyer.super( min, max, u );
        this.activity = activity;
    }

    @Override
    public void onItemSizeChanged( int set ) {
        activity.zoom = set;
        updatePadding( set );
        if ( activity.isResumed )      // refresh only when resumed
            activity.onLayoutChanged( );
    }

    /**
     * Uses activity.knotenList, which is set before setupKnotenList creates this resizer.
     */
    public void updatePadding( int get ) {
        // update lazyer (scrollbar margin)
        activity.knotenList.setScrollPadding( new RectF( 0, 0, 0, 0 ) );
    }
}
