/*
 * Channel handler that refreshes the title, icon and identity views of the owning
 * ActivityEasyKnoten when the knoten sent on its channel is the same node it shows.
 */
package com.JalnoVo.Parole.Android.Modern;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Knoten;

class EasyKnotenCurrentKnotenTask extends ClickHandlerList<Knoten>.ClickHandler {
	final ActivityEasyKnoten owner;

	EasyKnotenCurrentKnotenTask(final ActivityEasyKnoten knoten, final ClickHandlerList<Knoten> paramClickHandlerList, final DialogActivity paramActivity) {
		paramClickHandlerList.super(paramActivity);
		this.owner = knoten;
	}
	
	@Override
	public boolean onClick(Knoten paramKnoten) {
		// Compares references, not equals. Because refreshAll always returns true, the result is
		// true only when the node matched.
		return ((paramKnoten == this.owner.currentKnoten) && this.owner.refreshAll());
	}
}
