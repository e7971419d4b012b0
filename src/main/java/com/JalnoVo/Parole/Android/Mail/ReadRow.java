/*
 * Status row whose timestamp is the active key of the owner's statusInfo; its label stays as laid
 * out.
 */
package com.JalnoVo.Parole.Android.Mail;

import app.hydrate.Timestamp;

class ReadRow extends ActivityVersand.StatusRow {
	final ActivityVersand owner;

	ReadRow(ActivityVersand owner, int row, int label, int value) {
		owner.super(row, label, value);
		this.owner = owner;
	}
	@Override protected Timestamp getStatus() {
		return owner.statusInfo.getActiveKey();
	}
}
