/*
 * Selects the clicked item and then puts the item list into move mode.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

class MoveItem extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	MoveItem(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}
	
	@Override
    public boolean onClick(final Knoten data)
	{
		// Move mode is only entered after a successful selection, so a rejected item leaves the
		// list as it was.
		if (!activity.selectKnoten(data, false)) {
			return false;
		}

		activity.knotenList.setMoveMode(true);
		return true;
	}
}
