/*
 * Hands each clicked PickTask from a ClickHandlerList straight to the activity's startTask and
 * always reports the click as handled.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

class ActionSelect extends ClickHandlerList<PickTask>.ClickHandler
{
	final ActivityClassic activity;

	ActionSelect(ActivityClassic activity, ClickHandlerList list, View target)
	{
        // ClickHandler is an inner class of ClickHandlerList, so the list must supply the
        // enclosing instance.
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(final PickTask data)
	{
		activity.startTask(data);
		return true;
	}
}
