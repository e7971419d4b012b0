package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

/**
 * Closes the item list, first selecting the clicked item if it differs from the current one.
 */
class ItemClose extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	ItemClose(ActivityClassic activity, ClickHandlerList list, View target)
	{
		list.super(target);
		this.activity = activity;
	}
	
	@Override
    public boolean onClick(final Knoten data)
	{
		if (null == ParoleActivity.currentMaster) {
			return false;
		}
		
		// A null item or the already current one skips selection and closes straight away.
		if (activity.currentKnoten != data && data != null) {
			if (!activity.selectKnoten(data, false)) {
				return false;
			}
		}

		activity.selectKnoten(activity.currentKnoten, true);

		return true;
	}
}
