/*
 * Status row showing the local-key timestamp of the owner's statusInfo, relabelled by kind: 3
 * gives pending and 2 gives denied.
 */
package com.JalnoVo.Parole.Android.Mail;

import app.hydrate.Timestamp;

import com.JalnoVo.Video.R;

class DeliveredRow extends ActivityVersand.StatusRow {
	final ActivityVersand owner;

	DeliveredRow(ActivityVersand owner,int row,int label,int value) {
		owner.super(row,label,value);
		this.owner = owner;
	}
	@Override protected Timestamp getStatus() {
		return owner.statusInfo.getLocalKey();
	}
	@Override protected void onBind() {
		byte b= owner.statusInfo.getKind();
		// Any other kind leaves the label unchanged, including text set by an earlier bind.
		switch (b) {
			case 3: labelView.setText(R.string.mc_status_Pending); break;
			case 2: labelView.setText(R.string.mc_status_Denied); break;
		}
	}
}
