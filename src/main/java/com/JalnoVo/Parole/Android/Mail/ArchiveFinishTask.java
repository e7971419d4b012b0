/*
 * Last step of a mail batch, with no background work. On the UI thread it clears the selection
 * unless cancelled, and refreshes the list when the batch set archiveDone.
 */
package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Parole.Android.ExecutionMode;
import com.JalnoVo.Parole.Android.Tools.ScheduledTask;

class ArchiveFinishTask extends ScheduledTask {
	final MailBatchTask batch;

	ArchiveFinishTask(MailBatchTask batch, ExecutionMode mode) {
		super(mode);
		this.batch = batch;
	}

	@Override
	protected void onUiDone() {
		super.onUiDone();
		if (!isCancelRequested()) {
			batch.outer.selectionState.clear();
		}
		if (batch.archiveDone) {
			batch.outer.refreshAfterChange();
		}
	}

	@Override
	protected void doWork() {

	}
}
