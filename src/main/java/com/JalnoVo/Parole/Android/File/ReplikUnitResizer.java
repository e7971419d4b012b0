/*
 * Scales the replica list's rows between the given dp bounds and, on each item size change, stores
 * the activity's base item size in the zeileSizeSync setting, which ActivityReplikList applies on
 * creation when positive.
 */
package com.JalnoVo.Parole.Android.File;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ParoleSettings;

class ReplikUnitResizer extends LazyListView.ScalingUnitResizer {
	final ActivityReplikList activity;

	ReplikUnitResizer(ActivityReplikList activity, LazyListView listView, float minDp, float maxDp, boolean horizontal) {
		listView.super(minDp, maxDp, horizontal);
		this.activity = activity;
	}
	@Override
	public void onItemSizeChanged(int unitSize) {
		// persist the current unit size of the replik list
		ParoleSettings.instance.zeileSizeSync.setValue(activity.unitResizer.getBaseItemSize());
	}
}
