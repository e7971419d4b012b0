/*
 * Wraps the clicked credential in an anonymous PickTask and starts it on the activity.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;

class ShowDetail extends ClickHandlerList<Credential>.ClickHandler
{
	final ActivityClassic activity;

	ShowDetail(ActivityClassic activity, ClickHandlerList list, DialogActivity target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(final Credential data)
	{
		// The task returns the credential as its item, has no description (null), is never checked
		// and does nothing in onInit. Returning data from getItem means Credential must be
		// assignable to Knoten.
		activity.startTask(new PickTask() {
			@Override
			public Knoten getItem() { return data; }

			@Override
            public String describe()
            {
				return null;
            }

			@Override
            public boolean isChecked()
            {
				return false;
            }

			@Override
            protected void onInit(boolean commit)
            {
            }
		});
		return true;
	}
}
