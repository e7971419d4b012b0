package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

/**
 * Deletes an item behind an undo notice (an ItemDeleteTask), then reselects the current root.
 */
class DeleteItem extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	DeleteItem(ActivityClassic activity, ClickHandlerList list, View target)
	{
		list.super(target);
		this.activity = activity;
	}

	@Override
	public boolean onClick(final Knoten data)
	{
		// Needs both a master and an item; either being null ends the click unhandled.
		if (null == ParoleActivity.currentMaster || null == data) {
			return false;
		}
		
		ItemDeleteTask deleteTask = new ItemDeleteTask(this, activity, data);
		// If the task does not start, nothing is selected and the click is unhandled.
		if (!deleteTask.start()) {
			return false;
		}

		// Run selection to match root
		activity.selectKnoten(ParoleActivity.currentMaster.getCurrent(), false);
		return true;
	}
}
