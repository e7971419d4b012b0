/*
 * Turns the selection into work: it groups the selected nodes by action into read, archive and
 * delete lists and starts a separate task for each non-empty list, then adds ArchiveFinishTask.
 * The archive target folder is captured as a reference in the constructor, when the batch is
 * created, and archiveDone is shared with the subtasks so the finishing step knows whether to
 * refresh.
 */
package com.JalnoVo.Parole.Android.Mail;

import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;
import app.threads.TaskManager;

import com.JalnoVo.Parole.Android.ExecutionMode;
import com.JalnoVo.Parole.Android.Tools.ScheduledTask;
import com.JalnoVo.Parole.Knoten;

import java.util.ArrayList;

class MailBatchTask extends ScheduledTask {
	final ActivityMailList outer;

	boolean archiveDone = false;
	/**
	 * Reference to the folder from findTargetFolder at construction time; ArchiveMoveTask resolves
	 * it later.
	 */
	ObjectDomain.Ref<Knoten> ref;


	MailBatchTask(ActivityMailList eEasyKnotenList, ExecutionMode executionMode) {
		super(executionMode);
		outer = eEasyKnotenList;
		ref = ObjectDomain.refOf(outer.findTargetFolder());
	}

	@Override
	protected void doWork() {
		// Index 0 holds the read group, index 1 the archive group and index 2 the delete group.
		ArrayList<WrappedList<Knoten>> items = outer.selectionState.groupsOf(1, 3);
		if (items == null) {
			return;
		}
		int count = 0;
		for (WrappedList<Knoten> b : items) {
			count += b.size();
		}
		if (count < 1) {
			return;
		}

		WrappedList<Knoten> readList = items.get(0);
		WrappedList<Knoten> archiveList = items.get(1);
		WrappedList<Knoten> deleteList = items.get(2);

		if (TaskManager.isThreadCanceled()) {
			return;
		}
		if (readList.size() > 0) {
			new MarkAllReadTask(readList, true).attach();
			// A read-only batch also sets archiveDone, so the finishing step refreshes the list.
			archiveDone = true;
		}
		if (archiveList.size() > 0) {
			new ArchiveMoveTask(this, ExecutionMode.BackgroundBlocking, archiveList).attach();
		}
		if (deleteList.size() > 0) {
			new ArchiveDeleteTask(this, outer.getActivityContext(), deleteList).start();
		}
		// Attached after the other tasks are started.
		new ArchiveFinishTask(this, ExecutionMode.BackgroundBlocking).attach();
	}
}
