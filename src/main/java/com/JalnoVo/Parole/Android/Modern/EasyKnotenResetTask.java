package com.JalnoVo.Parole.Android.Modern;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Knoten;

/**
 * A node was reset (its attachments or identity changed): the screen is refreshed when it shows that node.
 */
class EasyKnotenResetTask extends ClickHandlerList<Knoten>.ClickHandler {
	final ActivityEasyKnoten owner;

	EasyKnotenResetTask(final ActivityEasyKnoten knoten, final ClickHandlerList<Knoten> paramClickHandlerList, final DialogActivity paramActivity) {
		paramClickHandlerList.super(paramActivity);
		this.owner = knoten;
	}

	@Override
	public boolean onClick(Knoten param) {
		return (param == this.owner.currentKnoten) && this.owner.refreshAll();
	}
}
