/*
 * Makes the clicked item current on the master, then shows the related view or the tree view
 * depending on navMode and stores the choice in the treeView setting.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

class Navigate extends ClickHandlerList<Knoten>.ClickHandler
{
	final ActivityClassic activity;

	Navigate(ActivityClassic activity, ClickHandlerList list, View target)
	{
        list.super(target);
        this.activity = activity;
	}
	
	@Override
    public boolean onClick(final Knoten data)
	{
		if (null == ParoleActivity.currentMaster) {
			return false;
		}

		if (null != data) {
			ParoleActivity.currentMaster.setCurrent(data);
		}
		// navMode 1 shows related and stores false, and navMode 3 shows the tree and stores true.
		// Any other value reports false and leaves the setting unchanged, although a non-null item
		// has already become current.
		if (activity.navMode == 1) {
			activity.showRelated();
		}
		else if (activity.navMode == 3) {
			activity.showTree();
		}
		else {
			return false;
		}

		ParoleSettings.instance.treeView.setValue(activity.navMode == 3);

        return true;
	}
}
