package com.JalnoVo.Parole.Android;

import android.content.Context;

import app.hydrate.WrappedList;

import com.JalnoVo.Parole.Android.Tools.BatchActionPrompter;
import com.JalnoVo.Parole.Knoten;

/**
 * Undo notice for deleting one item, started from DeleteItem.
 */
class ItemDeleteTask extends BatchActionPrompter
{
	final DeleteItem owner;

	ItemDeleteTask(DeleteItem owner, Context ctx, Knoten item)
    {
	    super(ctx, item);
	    this.owner = owner;
    }

	@Override
    protected void onFailed(WrappedList<Knoten> items)
	{
		// fall back to the current root
		owner.activity.selectKnoten(ParoleActivity.currentMaster.getCurrent(), false);
	}
}
