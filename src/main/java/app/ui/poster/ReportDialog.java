package app.ui.poster;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.threads.TaskManager;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.LayoutIds;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.StringIds;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Progress dialog for one TaskManager.Job. It polls the job on the UI thread by reposting itself
 * through nameView, instead of being pushed updates.
 */
public class ReportDialog extends Dialog
{
	private Runnable updateRunnable;
	private ProgressBar progressBar;

	private Button cancelButton;
	private TextView nameView;
	private TextView errorView;
	private boolean backgroundRequested;

	private TaskManager.Job job;
	private TextView detailsText;
	private Button backgroundButton;
	private ViewGroup berichteContainer;
	private HashMap<TaskManager.Span, ReportItemView> itemViews;
	private boolean detailsShown;
	private ArrayList<LazySelectable> addOnViews;
	private ViewGroup addOnContainer;
	private int backgroundVisibility;
	private ReportTask task;
	private Button retryButton;
	private boolean canceling;
	private boolean lastBackgroundable;

	/**
	 * The task must be non-null. A null task throws only after views and listeners are set up, and
	 * job must also be non-null.
	 */
	public ReportDialog(DialogManager dm, TaskManager.Job job, ReportTask task)
	{
		super(dm.getThemedContext());
		updateRunnable = new Runnable()
		{
			public void run()
			{
				refresh();
			}
		};
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.bericht_dialog);

		// Don't cancel task, when user touches the screen.
		setCanceledOnTouchOutside(false);

		this.job = job;
		this.task = task;
		nameView = (TextView)findViewById(IdRes.wbd_name);
		errorView = (TextView)findViewById(IdRes.wbd_err);
		cancelButton = (Button)findViewById(IdRes.wbd_cancel);
		retryButton = (Button)findViewById(IdRes.wbd_retry);
		backgroundButton = (Button)findViewById(IdRes.wbd_background);
		detailsText = (TextView)findViewById(IdRes.wbd_details);
		addOnContainer = (ViewGroup)findViewById(IdRes.wbd_addOns);

		// Handle a pressed 'cancel'
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				requestCancel();
			}
		});

		// Handle a pressed 'retry'
		retryButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each retry starts one pending thread. The error and background controls reset
				// only once no pending thread is left.
				job.startNextThread();
				if (!job.hasPendingThreads())
				{
					// If last thread was started, → reset dialog.
					errorView.setVisibility(View.INVISIBLE);
					retryButton.setVisibility(View.GONE);
					backgroundButton.setVisibility(backgroundVisibility);
				}
			}
		});

		// Handle a pressed 'background'
		backgroundButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A task that cannot be canceled keeps the dialog open, so the job is never left
				// unwatched.
				if (!task.canCancel())
				{
					return;
				}
				// Set before dismiss() so that refresh() stops polling and onDialogResult sees the
				// background request.
				backgroundRequested = true;
				dismiss();
			}
		});

		// Toggle the details…
		detailsText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setDetailsVisible(!detailsShown);
			}
		});

		retryButton.setVisibility(View.GONE);
		updateBackgroundButton();
		progressBar = (ProgressBar)findViewById(IdRes.wbd_progress1);
		// Starts the polling loop. Every later refresh() reposts itself unless it returns early.
		nameView.post(updateRunnable);
		if (job.priority != 0)
		{
			nameView.setText(job.priority);
		}
		errorView.setVisibility(View.GONE);

		if (task == null)
		{
			throw new NullPointerException();
		}
		itemViews = new HashMap<TaskManager.Span, ReportItemView>();
		berichteContainer = (ViewGroup)findViewById(IdRes.wbd_berichte);
		berichteContainer.setVisibility(View.GONE);

		// A task marked as background opens with its details already expanded.
		setDetailsVisible(task.isBackground());
	}
	//-----------------------------------------------------------------------------


	/**
	 * Mark the received task for termination.  As opposed to killing it.  The
	 * task should stop as soon as possible.
	 */
	private void requestCancel()
	{
		// With no thread alive there is nothing to wait for, so the dialog closes at once.
		// Otherwise it stays up showing "canceling" until the job reports its end.
		if (job.countAlive() < 1)
		{
			job.finish();
			dismiss();
			return;
		}
		job.finish();
		cancelButton.setText(StringIds.bericht_msg_canceling);
		canceling = true;
		retryButton.setVisibility(View.GONE);
		backgroundButton.setVisibility(View.GONE);

		// Should a “canceling” dialog be left visible, or
		// should the dialog terminate?
		if (task.isDismissOnDone())
		{
			// → Terminate dialog
			dismiss();
		}
	}
	//-----------------------------------------------------------------------------


	/* (non-Javadoc)
	 * @see android.app.Dialog#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		requestCancel();
	}
	//-----------------------------------------------------------------------------


	private void updateBackgroundButton()
	{
		if (task == null)
		{
			return;
		}
		boolean backgroundable = task.isBackgroundAllowed();
		backgroundVisibility = backgroundable? View.VISIBLE : View.GONE;
		if (backgroundable != lastBackgroundable)
		{
			lastBackgroundable = backgroundable;
			if (backgroundable)
			{
				String buttonText = task.getBackgroundText();
				if (buttonText != null)
				{
					backgroundButton.setText(buttonText);
				}
			}
		}
		backgroundButton.setVisibility(backgroundVisibility);
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Update the content of the progress dialog.
	 */
	private void refresh()
	{
		if (backgroundRequested)
		{
			// Nothing to be done.
			return;
		}
		if (job.isFinished())
		{
			// A finished job is left only once no finished thread is still alive. Until then only
			// the add-ons are enabled and polling continues.
			if (job.countFinishedAlive() < 1)
			{
				// The job itself is completed.
				onFinished();
				return;
			}

			// The job is finished, but some
			// of its threads are still running.
			enableAddOns();
		}
		else
		{
			// Taken before the events are drained, so an error that a thread posted just before it
			// ended is shown before the job counts as finished.
			boolean ended = job.countAlive() < 1;
			// handleEvent returns false only for a null event, so this drains every queued event.
			while (handleEvent(job.pollFatalEvent()))
			{
				// Handle all queued events, before
				// displaying the current state.
			}

			// Creates one row per new span and then updates it. Map keys rely on Span equality, so
			// a span seen again reuses its row.
			for (TaskManager.Span span : job.drainSpans())
			{
				ReportItemView itemView = itemViews.get(span);
				if (itemView == null)
				{
					itemView = new ReportItemView(getLayoutInflater(), berichteContainer, span);
					itemViews.put(span, itemView);
				}

				itemView.update();
			}
			enableAddOns();

			// Finishes the job here as well, so a job whose threads all ended on their own counts
			// as finished.
			if (ended)
			{
				job.finish();
				onFinished();
				return;
			}

			// No title override is shown while canceling, so the "canceling" text stays.
			String title = (task != null) && !canceling? task.takeTitle() : null;
			if (title != null)
			{
				cancelButton.setText(title);
			}

			// Pending threads exist only after a failure, so retry replaces the background button.
			if (job.hasPendingThreads())
			{
				retryButton.setVisibility(View.VISIBLE);
				backgroundButton.setVisibility(View.GONE);
			}
			else
			{
				updateBackgroundButton();
			}
		}

		// React on the next scheduled update.
		nameView.post(updateRunnable);
	}
	//-----------------------------------------------------------------------------


	private void enableAddOns()
	{
		if (addOnViews == null)
		{
			return;
		}
		// A single failing add-on must not stop the rest or break the refresh loop.
		for (LazySelectable lazy : addOnViews)
		{
			try
			{
				lazy.enable(true);
			}
			catch (Exception e)
			{
				//
			}
		}
	}
	//-----------------------------------------------------------------------------


	/**
	 * Keep the dialog open when the job failed, otherwise dismiss it.
	 */
	private void onFinished()
	{
		cancelButton.setText(StringIds.bericht_msg_finished);
		if (!job.hasFailures() || canceling || task.isBackgroundable())
		{
			dismiss();
		}
		else
		{
			progressBar.setVisibility(View.GONE);
			task.finishDialog(this);
		}
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Has the user requested this dialog to be moved to background?
	 */
	public boolean isBackgroundRequested()
	{
		return backgroundRequested;
	}
	//-----------------------------------------------------------------------------


	public boolean isCanceling()
	{
		return canceling;
	}
	//-----------------------------------------------------------------------------


	public boolean canRetry()
	{
		return (job != null) && job.isOutOfMemory();
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Whether the job is finished without failures and was not canceled.
	 */
	public boolean isRunning()
	{
		return (job != null) && job.isFinished() && !job.hasFailures() && !canceling;
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * @return 	A reference to the {@link TaskManager.Job} which
	 * 			this dialog is tracking.
	 */
	TaskManager.Job getJob()
	{
		return job;
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Process a reported event.
	 *
	 * @param e		The event to process.
	 * @return		<i>false</i>, when there was no event.
	 */
	private boolean handleEvent(TaskManager.Event e)
	{
		if (e == null)
		{
			return false;
		}

		switch (e.type)
		{
			case 3:
				errorView.setVisibility(View.VISIBLE);
				if (e.error != null)
				{
					errorView.setText(ReportTask.describeError(e.error));
				}
				else if (e.code != 0)
				{
					errorView.setText(e.code);
				}
				else
				{
					errorView.setText(StringIds.bericht_msg_error);
				}
				return true;

			case 12:
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(StringIds.bericht_msg_died);
				return true;

			case 10:
				return true;

			case 11:
				if (canceling)
				{
					dismiss();
				}
				return true;
		}

		return true;
	}
	//─────────────────────────────────────────────────────────────────────────


	void addViews(ArrayList<View> views)
	{
		if (views == null)
		{
			return;
		}
		for (View add : views)
		{
			if (add == null)
			{
				continue;
			}
			addOnContainer.addView(add);
			if (add instanceof LazySelectable)
			{
				if (addOnViews == null)
				{
					addOnViews = new ArrayList<LazySelectable>();
				}
				addOnViews.add((LazySelectable)add);
			}
		}
	}
	//─────────────────────────────────────────────────────────────────────────


	private void setDetailsVisible(boolean show)
	{
		if (detailsShown == show)
		{
			return;
		}
		detailsShown = show;
		detailsText.setText(detailsShown?	StringIds.bericht_details_aus : StringIds.bericht_details_ein);
		berichteContainer.setVisibility(detailsShown? View.VISIBLE : View.GONE);
	}
	//─────────────────────────────────────────────────────────────────────────
}
