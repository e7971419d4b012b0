/*
 * Ignores the clicked data and refreshes the fields view and then the attached view, always
 * reporting the click as handled.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

class ResetAll extends ClickHandlerList<Object>.ClickHandler
{
	final ActivityClassic activity;

	ResetAll(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(Object data)
	{
		activity.fieldsView.refresh();
		activity.attachedView.refresh();
		return true;
	}
}
