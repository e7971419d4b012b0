/*
 * Animates the main bar selector to a part chosen from the clicked item and the panel's pin state.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

class PickTeil extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	PickTeil(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(Knoten data)
	{
		boolean isField = (data != null && data.isField());
		activity.mainBar.selector.setTeilAnimated(ParoleSettings.instance.teil.getValue(), true);
		// A field item or a pinned panel stays on the stored teil setting; otherwise the selector
		// goes to part 0. A null item counts as a non-field, so with an unpinned panel it ends on
		// part 0.
		if (isField || activity.panelControl.isPinned()) {
			activity.mainBar.selector.setTeilAnimated(ParoleSettings.instance.teil.getValue(), true);
		}
		else {
			activity.mainBar.selector.setTeilAnimated(0, true);
		}	
		
		return true;
	}
}
