package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

/**
 * Opens the clicked item: selects it if it differs from the current one, then shows its details.
 */
class OpenItem extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	OpenItem(ActivityClassic activity, ClickHandlerList list, View target)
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
		
		// A null item or the already current one skips selection and opens straight away.
		if (activity.currentKnoten != data && data != null) {
			if (!activity.selectKnoten(data, false)) {
				return false;
			}
		}

		activity.selectKnoten(activity.currentKnoten, true);

		return true;
	}
}
