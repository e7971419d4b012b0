package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Credential;

/**
 * Rebinds sender and recipient when a payment result or a receipt arrives; ignored until the screen
 * has bound a mail.
 */
class ResultRefresher extends ClickHandlerList<Credential>.ClickHandler {
	final ActivityVersand owner;

	ResultRefresher(ActivityVersand owner, ClickHandlerList<Credential> mainList, DialogActivity activity) {
		mainList.super(activity);
		this.owner = owner;
	}
	@Override public boolean onClick(Credential data) {
		if (owner.currentBinding==null) return false;
		owner.currentBinding.bindSender(owner.senderIcon,owner.senderUpdater);
		owner.currentBinding.bindRecipient(owner.receiverIcon,owner.receiverUpdater);
		return true;
	}
}
