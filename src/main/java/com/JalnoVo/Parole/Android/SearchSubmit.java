/*
 * Starts a search for the submitted string. Only when the search starts does it show the results
 * and switch the panel control to mode 1.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

class SearchSubmit extends ClickHandlerList<String>.ClickHandler
{
	final ActivityClassic activity;

	SearchSubmit(ActivityClassic activity, ClickHandlerList list, View target)
	{
		list.super(target);
		this.activity = activity;
	}
	
	@Override
    public boolean onClick(String data)
	{
		if (!activity.searchControl.start(data)) {
			return false;
		}
		
		activity.showSearchResults();
		
		activity.panelControl.changeMode(1);
		// An unpinned, visible panel also moves the main bar selector to part 0.
		if (!activity.panelControl.isPinned() && activity.panelControl.isVisible()) {
			activity.mainBar.selector.setTeilAnimated(0, true);
		}
		
		return true;
	}
}
