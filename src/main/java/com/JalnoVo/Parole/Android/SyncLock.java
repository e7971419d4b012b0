/*
 * Turns off the action bar's helper and always reports the click as handled; the clicked data is
 * ignored.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;

class SyncLock extends ClickHandlerList<Object>.ClickHandler
{
	final ActivityClassic activity;

	SyncLock(ActivityClassic activity, ClickHandlerList list, DialogActivity target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(Object data)
	{
		activity.actionBar.setHelperEnabled(false);
		return true;
	}
}
