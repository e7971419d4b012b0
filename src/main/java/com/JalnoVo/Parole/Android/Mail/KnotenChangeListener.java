package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

/**
 * A changed node may be a row of the list, so the list is loaded again.
 */
class KnotenChangeListener extends ClickHandlerList<Knoten>.ClickHandler {
	final ActivityMailList owner;

	KnotenChangeListener(ActivityMailList owner, ClickHandlerList<Knoten> list, View quelle) {
		list.super(quelle);
		this.owner = owner;
	}

	@Override public boolean onClick(Knoten knoten) {
		owner.refreshNavi();
		return false;
	}
}
