package com.JalnoVo.Parole.Android.Modern;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Android.Attach.AttachedPair;

/**
 * An attachment changed: the screen is refreshed when it belongs to the node shown.
 */
class EasyKnotenAttachmentTask extends ClickHandlerList<AttachedPair>.ClickHandler {
	final ActivityEasyKnoten owner;

	EasyKnotenAttachmentTask(final ActivityEasyKnoten knoten, final ClickHandlerList<AttachedPair> paramClickHandlerList, final DialogActivity paramActivity) {
		paramClickHandlerList.super(paramActivity);
		this.owner = knoten;
	}

	@Override
	public boolean onClick(AttachedPair param) {
		return (param != null && param.knoten == this.owner.currentKnoten) && this.owner.refreshAll();
	}
}
