package com.JalnoVo.Parole.Android.Modern;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Credential;

/**
 * An identity was chosen or changed: the screen is refreshed when it shows that identity.
 */
class EasyKnotenReceiptTask extends ClickHandlerList<Credential>.ClickHandler {
	final ActivityEasyKnoten owner;

	EasyKnotenReceiptTask(final ActivityEasyKnoten knoten, final ClickHandlerList<Credential> paramClickHandlerList, final DialogActivity paramActivity) {
		paramClickHandlerList.super(paramActivity);
		this.owner = knoten;
	}

	@Override
	public boolean onClick(Credential param) {
		return (param == this.owner.currentKnoten) && this.owner.refreshAll();
	}
}
