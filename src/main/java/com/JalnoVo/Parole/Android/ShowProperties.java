/*
 * Binds the activity's current item to the property view and always reports the click as handled.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Knoten;

class ShowProperties extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	ShowProperties(ActivityClassic activity, ClickHandlerList list, DialogActivity target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(Knoten data)
	{
		// The view gets currentKnoten rather than the clicked data, so it shows the selection even
		// when another row was clicked.
		activity.propertyView.bindKnoten(activity.currentKnoten);
		return true;
	}
}
