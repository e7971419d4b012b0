/*
 * Hosts a ReportTask's progress dialog in a DialogFragment. attachTask stores the task, keeps its
 * job index as sinkId and adds the fragment under the tag "bericht " plus that index;
 * onCreateDialog then builds a ReportDialog with the task's add-on views. After re-creation the
 * task field is empty, so the saved sinkId is used to look the job up again and wrap it in a
 * DelegatingReportTask; if no job is found, a bare dialog is shown. Dismissing the ReportDialog
 * reports the result to the task and restores the screen orientation.
 */
package app.ui.poster;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import app.threads.TaskManager;
import app.threads.TaskManager.Job;

import app.ui.RotationTracker;

/**
 * A {@link ReportTask} host.
 *
 */
public class ReportFragment extends DialogFragment
{
	/**
	 * Job index saved under "Sink" so a re-created fragment can find its job again through
	 * TaskManager.findJobById.
	 */
	private int sinkId; // to be restored
	private ReportTask task;
	private int savedOrientation;
	private boolean orientationLocked;
	private ReportDialog reportDialog;
	private Dialog dialog;
	/**
	 * True from onSaveInstanceState until the next onResume; while set, dismissal results are not
	 * passed on to the task.
	 */
	private boolean instanceSaved;


	/**
	 * Transmit the current dialog's result to the associated {@link ReportTask}.
	 */
	private void notifyResult(ReportDialog thisDialog)
	{
		if ((task == null) || instanceSaved)
		{
			return;
		}
		task.onDialogResult(thisDialog);
	}
	//─────────────────────────────────────────────────────────────────────────


	private void lockOrientation()
	{
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		// The previous request is kept so unlockOrientation can put it back; orientationLocked
		// makes sure a value is only restored after one was saved.
		savedOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(RotationTracker.lockedOrientation(activity));
		orientationLocked = true;
	}
	//─────────────────────────────────────────────────────────────────────────


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Dismisses a bare dialog left over from an earlier onCreateDialog call on this same
		// instance.
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}
	//-----------------------------------------------------------------------------


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		restoreState(savedInstanceState);
		if (task == null)
		{
			// No job was found for the saved id, so an empty dialog is returned; onDismiss ignores
			// it because it is not reportDialog.
			dialog = new PlainReportDialog(getActivity());
			return dialog;
		}

		reportDialog = new ReportDialog(task.host, task.getJob(), task);
		reportDialog.addViews(task.getAddOns());
		return reportDialog;
	}
	//-----------------------------------------------------------------------------


	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface i)
	{
		super.onDismiss(i);
		// Only the tracked ReportDialog triggers the result callback and the orientation restore.
		if (reportDialog == i)
		{
			notifyResult((ReportDialog)i);
			unlockOrientation();
		}
	}
	//-----------------------------------------------------------------------------


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Sink", sinkId);
		instanceSaved = true;
	}
	//─────────────────────────────────────────────────────────────────────────


	@Override
	public void onResume()
	{
		super.onResume();
		instanceSaved = false;
	}
	//─────────────────────────────────────────────────────────────────────────


	private void restoreState(Bundle savedInstanceState)
	{
		if (task != null)
		{
			// A task set through attachTask locks the orientation for the dialog's lifetime; the
			// restored path below does not lock it.
			lockOrientation();
			return;
		}
		if ((savedInstanceState != null) && (task == null))
		{
			sinkId = (savedInstanceState == null)? 0 : savedInstanceState.getInt("Sink");
			Job job = TaskManager.findJobById(sinkId);
			if (job == null)
			{
				return;
			}

			task = new ReportTask.DelegatingReportTask(this, job);
		}
	}
	//-----------------------------------------------------------------------------


	private void unlockOrientation()
	{
		if (!orientationLocked)
		{
			return;
		}
		orientationLocked = false;
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		activity.setRequestedOrientation(savedOrientation);
	}
	//─────────────────────────────────────────────────────────────────────────


	void attachTask(ReportTask t)
	{
		if (t == null)
		{
			return;
		}

		task = t;
		sinkId = task.getJob().index;
		FragmentManager fm = task.host.getFragmentManager();
		FragmentTransaction fmd = fm.beginTransaction();
		fmd.add(this, "bericht " + sinkId);
		// commitAllowingStateLoss lets the add go through even after the activity saved its state,
		// at the cost of the fragment being absent from that saved state.
		fmd.commitAllowingStateLoss();
	}
	//-----------------------------------------------------------------------------


	private class PlainReportDialog extends Dialog
	{
		public PlainReportDialog(Context context)
		{
			super(context);
		}
	}
}
