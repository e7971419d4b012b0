/*
 * Closes the activity's search control whatever string is passed in, and always reports the click
 * as handled.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

class SearchClear extends ClickHandlerList<String>.ClickHandler
{
	final ActivityClassic activity;

	SearchClear(ActivityClassic activity, ClickHandlerList list, View target)
	{
		list.super(target);
		this.activity = activity;
	}

	@Override
    public boolean onClick(String data)
	{
		activity.searchControl.close();
		return true;
	}
}
