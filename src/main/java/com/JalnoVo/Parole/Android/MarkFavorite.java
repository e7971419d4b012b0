/*
 * Sets flag 16 on the clicked item, turns the favoritesOnly setting on, updates the scroll padding
 * and then notifies the master of a state change and a content change. Without a master or an item
 * it reports false with no change.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

class MarkFavorite extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	MarkFavorite(ActivityClassic activity, ClickHandlerList list, View target)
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
		
		item.setFlag(16);
		ParoleSettings.instance.favoritesOnly.setValue(true);

        activity.updateScrollPadding();
		// The state notification goes out before the content notification.
		ParoleActivity.currentMaster.notifyStateChanged();
		ParoleActivity.currentMaster.notifyChanged();

		return true;
	}
}
