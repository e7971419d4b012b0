/*
 * Channel handler that refreshes the owner's field view and title icon for any object sent on its
 * channel, and always reports the event handled.
 */
package com.JalnoVo.Parole.Android.Modern;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;

class EasyKnotenRefreshTask extends ClickHandlerList<Object>.ClickHandler {
	final ActivityEasyKnoten owner;

	EasyKnotenRefreshTask(final ActivityEasyKnoten knoten, final ClickHandlerList<Object> paramClickHandlerList, final DialogActivity paramActivity) {
		paramClickHandlerList.super(paramActivity);
		this.owner = knoten;
	}
	
	@Override
	public boolean onClick(Object paramObject) {
		// Unlike EasyKnotenCurrentKnotenTask, this handler does not compare the argument with the
		// shown node.
		this.owner.knotenFelder.refresh();
		this.owner.refreshTitleIcon();
		return true;
	}
}
