/*
 * Duplicates the activity's current item rather than the clicked data, then makes sure the
 * original is expanded. With no current item it reports false and does nothing.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

class DuplicateCurrent extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	DuplicateCurrent(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(Knoten unused)
	{
		if (activity.currentKnoten == null) {
			return false;
		}
		
		activity.currentKnoten.duplicate();

		// Expansion is only set when it is off, so an already expanded item is left untouched.
		if (!activity.currentKnoten.isExpanded()) {
			activity.currentKnoten.setExpanded(true);
		}
		return true;
	}
}
