package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailFilter;

/**
 * The unread conversations and mail folders below the mail boxes node it is called with.
 */
public class ActivityMailUnread extends ActivityMailMain {

	private static final MailFilter unread = new MailFilter() {
		@Override
		public boolean accepts(Knoten node, boolean deep) {
			return node != null && node.isUnread();
		}
	};

	@Override
	protected MailFilter getFilter() {
		return unread;
	}
}
