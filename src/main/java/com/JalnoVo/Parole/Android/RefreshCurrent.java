/*
 * Re-runs updateKnoten on the activity's current item, but only when that item is the one that was
 * clicked.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

class RefreshCurrent extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	RefreshCurrent(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(final Knoten data)
	{
		// only acts on the currently selected item
		if (activity.currentKnoten == data && null != activity.currentKnoten) {
			activity.updateKnoten(activity.currentKnoten, false, true);
		}
		// Reports true even when nothing was updated, for example after a click on a row other
		// than the current one or when no item is current.
		return true;
	}
}
