/*
 * Ignores the clicked data and cancels move mode on the activity's links control, always reporting
 * the click as handled.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

class DismissAll extends ClickHandlerList<Object>.ClickHandler
{
	final ActivityClassic activity;

	DismissAll(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(Object data)
	{
		activity.linksControl.cancelMoveMode();
		return true;
	}
}
