/*
 * Selects the clicked item through the activity and then animates the main bar selector to part 3.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

class ItemSelect extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	ItemSelect(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(final Knoten data)
	{
		// With no master or no item nothing happens, and a rejected selection also reports false,
		// so the bar only moves after a successful selection.
		if (null == ParoleActivity.currentMaster || null == data) {
			return false;
		}
		
		if (!activity.selectKnoten(data, false)) {
			return false;
		}
		
		activity.mainBar.selector.setTeilAnimated(3, true);
		
		return true;
	}
}
