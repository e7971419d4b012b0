/*
 * Duplicates the clicked item, expands the original, selects the copy and moves the main bar
 * selector to part 1, then refreshes the fields view and the item list. A null item or a failed
 * duplicate reports false before anything changes.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

class CloneItem extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	CloneItem(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}

	@Override
    public boolean onClick(final Knoten data)
	{
		if (null == data) {
			return false;
		}
		
		Knoten copy = data.duplicate();
		if (null == copy) {
			return false;
		}

		if (!data.isExpanded()) {
			data.setExpanded(true);
		}

		// The copy is the item that gets selected; the original stays where it is.
		activity.selectKnoten(copy, true);
		activity.mainBar.selector.setTeilAnimated(1, true);
		activity.fieldsView.refresh();
		// refresh once more after the list has been laid out
		activity.topList.post(new DeferredRefresh(this));
		activity.knotenList.refresh();

		return true;
	}
}
