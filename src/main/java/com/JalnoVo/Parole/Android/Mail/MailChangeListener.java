package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.MailConversation;

/**
 * A changed conversation changes its row (read state, messages), so the list is loaded again and
 * the menu follows.
 */
class MailChangeListener extends ClickHandlerList<MailConversation>.ClickHandler {
	final ActivityMailList owner;

	MailChangeListener(ActivityMailList owner, ClickHandlerList<MailConversation> list, View quelle) {
		list.super(quelle);
		this.owner = owner;
	}

	@Override public boolean onClick(MailConversation mail) {
		owner.refreshAfterChange();
		return false;
	}
}
