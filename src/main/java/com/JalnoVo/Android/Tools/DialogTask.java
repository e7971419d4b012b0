package com.JalnoVo.Android.Tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Creates a dialog for a {@link DialogManager} and follows it: the manager gives the task a dialog
 * id, the activity creates the dialog through {@link #createDialog()} and shows it; the task hears
 * when the dialog is created, shown and dismissed.
 */
public abstract class DialogTask<D extends Dialog>
{
	/** The manager of the activity that shows the dialog; null outside a DialogActivity. */
	protected final DialogManager manager;
	protected final Context context;
	/** The dialog id given by the manager, 0 until the task is shown. */
	int id;
	/** The dialog, once created. */
	public D dialog;

	public DialogTask(DialogManager manager)
	{
		this.manager = manager;
		this.context = manager == null ? null : manager.activity;
	}

	public DialogTask(Context context)
	{
		this.manager = DialogManager.fromContext(context);
		this.context = context;
	}

	/** Creates the dialog. */
	public abstract D createDialog();

	/** Called once the dialog has been created. */
	public void onCreated(D dialog)
	{
	}

	/** Called each time the dialog is about to show. */
	public void onShown(D dialog)
	{
	}

	/** Called when the dialog has been dismissed. */
	public void onFinished(D dialog)
	{
	}

	/** A builder on the manager's themed context. */
	protected AlertDialog.Builder createBuilder()
	{
		return new AlertDialog.Builder(manager != null ? manager.getThemedContext() : context);
	}

	/**
	 * Shows the dialog: through the manager's activity where there is one, else directly.
	 *
	 * @return true if the dialog was created
	 */
	public boolean show()
	{
		if (manager != null) {
			manager.registerDialog(this);
			return manager.showDialog(this);
		}
		if (create() == null) return false;
		prepare(dialog);
		dialog.show();
		return true;
	}

	/** Creates the dialog and hooks its dismissal; called by the manager. */
	final D create()
	{
		final D d = createDialog();
		dialog = d;
		if (d == null) return null;
		d.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface di)
			{
				if (manager != null && id != 0) manager.activity.removeDialog(id);
				onFinished(d);
			}
		});
		onCreated(d);
		return d;
	}

	/** Called by the manager before the dialog shows. */
	@SuppressWarnings("unchecked")
	final void prepare(Dialog d)
	{
		onShown((D) d);
	}
}
