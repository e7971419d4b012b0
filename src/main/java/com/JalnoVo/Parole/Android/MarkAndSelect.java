/*
 * Needs a current master and a non-null item; if either is missing it reports false and neither
 * the flag nor the selection changes.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

/**
 * Marks the item with flag 17, refreshes any related session and selects it.
 */
class MarkAndSelect extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	MarkAndSelect(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(final Knoten item)
	{
		if (null == ParoleActivity.currentMaster) {
			return false;
		}
		
		if (null == item) {
			return false;
		}
		
		item.setFlag(17);
		if (null != activity.relatedSession) {
			activity.relatedSession.refresh();
		}
		// In move mode the flag is still set and any related session is still refreshed, but
		// selection is skipped so the current selection stays in place.
		if (!activity.knotenList.isMoveMode()) {
			activity.selectKnoten(item, false);
		}

		return true;
	}
}
