/*
 * Works on the clicked item's flag 16 together with the favoritesOnly setting, then updates the
 * scroll padding and notifies the master. Without a master or an item it reports false with no
 * change.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

class ToggleFlag extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	ToggleFlag(ActivityClassic activity, ClickHandlerList list, View target)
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
		
		Knoten item = data;
		if (null == item) {
			return false;
		}
		
		// An item that already has flag 16 keeps it and turns favoritesOnly off instead. Otherwise
		// the flag is set and the setting is not touched.
		if (item.hasFlag(16)) {
			ParoleSettings.instance.favoritesOnly.setValue(false);
		}
		else {
			item.setFlag(16);
		}

        activity.updateScrollPadding();
		ParoleActivity.currentMaster.notifyStateChanged();
		ParoleActivity.currentMaster.notifyChanged();

		return true;
	}
}
