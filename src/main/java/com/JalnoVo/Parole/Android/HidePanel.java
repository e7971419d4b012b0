/*
 * Hides the mail control's view with View.GONE, so it also gives up its layout space. The clicked
 * data is ignored.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

class HidePanel extends ClickHandlerList<Object>.ClickHandler
{
	final ActivityClassic activity;

	HidePanel(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(Object unused)
	{
		activity.mailControl.getView().setVisibility(View.GONE);
		return true;
	}
}
