/*
 * Moves every non-null node in the archive group to the folder that MailBatchTask captured when it
 * was built, marking each one read. If that folder no longer resolves, nothing moves and
 * archiveDone stays unset.
 */
package com.JalnoVo.Parole.Android.Mail;

import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;

import com.JalnoVo.Parole.Android.ExecutionMode;
import com.JalnoVo.Parole.Android.Tools.ScheduledTask;
import com.JalnoVo.Parole.Knoten;

class ArchiveMoveTask extends ScheduledTask {
	final MailBatchTask batch;
	final WrappedList<Knoten> items;

	ArchiveMoveTask(MailBatchTask batch, ExecutionMode mode, WrappedList<Knoten> items) {
		super(mode);
		this.batch = batch;
		this.items = items;
	}

	@Override
	protected void doWork() {
		Knoten host = ObjectDomain.resolve(batch.ref);
		if (host == null) {
			return;
		}
		for (Knoten k : items) {
			if (k == null) {
				continue;
			}
			k.moveTo(host);
			k.setRead(true);
		}
		// Tells ArchiveFinishTask that the list needs refreshing.
		batch.archiveDone = true;
	}
}
