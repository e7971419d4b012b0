package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Knoten;

/**
 * Base of the mail screens that show the mail of one node (a folder, a thread or a tag
 * container): the list screens and the chat view.
 */
public class ActivityMailsBasis extends ParoleActivity {

	@Override
	public void onBackPressed() {
		if (onUnreadBack()) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Back may lead to the list of unread mail instead of leaving; true when it did.
	 */
	protected boolean onUnreadBack() {
		return false;
	}

	/**
	 * The node the screen was called with, or the one saved in the instance state.
	 */
	protected Knoten loadKnoten(Bundle savedInstanceState) {
		return restoreKnoten(savedInstanceState);
	}

	/**
	 * Starts a new mail below parent.
	 */
	protected boolean addKnoten(Knoten parent) {
		return parent != null && startMail(parent, null, true);
	}

	/**
	 * Opens the node in the mail screen that shows its kind.
	 */
	protected void showKnoten(Knoten knoten) {
		if (knoten != null) {
			openMailThread(knoten);
		}
	}
}
