package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;

import app.hydrate.WrappedList;

import com.JalnoVo.Parole.Android.Tools.BatchActionPrompter;
import com.JalnoVo.Parole.Knoten;

/**
 * Deletes the rows marked for delete, with the prompter's undo; when the delete stands the list is
 * updated.
 */
class ArchiveDeleteTask extends BatchActionPrompter {
	final MailBatchTask batch;

	ArchiveDeleteTask(MailBatchTask batch, Context context, WrappedList<Knoten> items) {
		super(context, items);
		this.batch = batch;
	}

	@Override
	protected void onFinished(WrappedList<Knoten> items) {
		batch.outer.refreshAfterChange();
	}
}
