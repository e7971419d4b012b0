package com.JalnoVo.Parole.Android.Mail;

import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;
import app.threads.TaskManager;

import com.JalnoVo.Parole.Android.ExecutionMode;
import com.JalnoVo.Parole.Android.Tools.ScheduledTask;
import com.JalnoVo.Parole.Knoten;

/**
 * Marks the given rows, or every entry of a folder, read (or unread) in the background; register
 * runs on the UI thread afterwards.
 */
class MarkAllReadTask extends ScheduledTask {
	private final WrappedList<Knoten> items;
	private final ObjectDomain.Ref<Knoten> folder;
	private final boolean read;

	MarkAllReadTask(WrappedList<Knoten> items, boolean read) {
		super(ExecutionMode.BackgroundBlocking);
		this.items = items;
		this.folder = null;
		this.read = read;
	}

	MarkAllReadTask(Knoten folder, boolean read) {
		super(ExecutionMode.BackgroundBlocking);
		this.items = null;
		this.folder = ObjectDomain.refOf(folder);
		this.read = read;
	}

	@Override
	protected void doWork() {
		Iterable<Knoten> targets = items;
		if (targets == null) {
			Knoten parent = ObjectDomain.resolve(folder);
			if (parent == null) {
				return;
			}
			targets = parent.getChildren();
		}
		for (Knoten k : targets) {
			if (TaskManager.isThreadCanceled()) {
				return;
			}
			if (k != null && k.isUnread() == read) {
				k.setRead(read);
			}
		}
	}

	@Override
	protected void onUiDone() {
		super.onUiDone();
		register();
	}

	/**
	 * The caller's update of its screen once the marks are set; none by default.
	 */
	protected void register() {
	}
}
