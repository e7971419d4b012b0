/*
 * Resizes the rows of a LazyListView. Each size change or finished resize updates the activity's
 * scroll padding and then stores the current base item size in the settings.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Android.Widget.LazyListView;

class ListResizer extends LazyListView.ScalingUnitResizer
{
	final ActivityClassic activity;

	ListResizer(ActivityClassic activity, LazyListView owner, float minSpace, float thrash, boolean fastHide)
    {
	    owner.super(minSpace, thrash, fastHide);
	    this.activity = activity;
    }

	@Override
    public void onItemSizeChanged(int pos)
	{
		activity.updateScrollPadding();
		// remember the new row size in the settings
		ParoleSettings.instance.zeileSize.setValue(getBaseItemSize());
	}

    public void onResizeDone(int pos)
	{
		// A finished resize runs exactly the same steps as a size change.
		onItemSizeChanged(pos);
	}
}
