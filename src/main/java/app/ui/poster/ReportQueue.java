package app.ui.poster;

import android.content.Context;
import android.view.View;

import app.threads.TaskManager;
import app.threads.TaskManager.Job;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Global supervisor for open {@link ReportTask}s.
 * {@link TaskManager.Job}s are either handled by their
 * {@link ReportTask}'s {@link ReportTask#tryRecover(Job)}
 * method, or queued until an anchor {@link View} is
 * available to deliver them on the UI thread.
 *
 */
class ReportQueue
{
	private ArrayList<Job> pending;
	private View anchor;

	private Runnable drainRunnable = new Runnable()
	{
		public void run()
		{
			drainQueue();
		}
	};
	//─────────────────────────────────────────────────────────────────────────


	public ReportQueue()
	{
		pending = new ArrayList<Job>();
		TaskManager.addFilter(new TaskManager.JobFilter()
		{
			@Override
			public boolean accept(Job job)
			{
				return dispatchOrQueue(job);
			}
		});
	}
	//-----------------------------------------------------------------------------


	private boolean dispatchOrQueue(Job job)
	{
		if (job == null)
		{
			return false;
		}

		// A job taken by tryRecover is unregistered at once and never queued.
		if (tryDeliver(job))
		{
			job.unregister();
			return true;
		}

		// Queue the job for the UI thread.
		synchronized (pending)
		{
			pending.add(job);

			// Without an anchor the job waits. setAnchor posts the drain later.
			if (anchor != null)
			{
				anchor.post(drainRunnable);
			}
		}

		return false;
	}
	//-----------------------------------------------------------------------------


	/**
	 * A mechanism which enables a {@link ReportTask} to
	 * handle a {@link TaskManager.Job} without any
	 * display association.
	 *
	 * @param job			The job to deliver.
	 * @return 			The result of the owning task's
	 * 					{@link ReportTask#tryRecover(Job)},
	 * 					or <i>false</i>, when no
	 * 					{@link ReportTask} is associated
	 * 					with the passed {@link TaskManager.Job}
	 * 					or the handler failed.
	 */
	private boolean tryDeliver(Job job)
	{
		Object data = job.getData();
		if (!(data instanceof ReportTask))
		{
			return false;
		}

		try
		{
			return ((ReportTask)data).tryRecover(job);
		}
		catch (Throwable t)
		{
			return false;
		}
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Associate any future {@link ReportTask} instances
	 * with the passed {@link View}.  This {@link View}
	 * should already be an attached view, such that
	 * <code>v.post(…)</code> works.
	 *
	 * @param v        Nullable spot for calling back to
	 *                 the UI thread.
	 */
	public void setAnchor(View v)
	{
		synchronized (pending)
		{
			// Setting the same anchor again does not post another drain.
			if (anchor == v)
			{
				return;
			}

			anchor = v;
			if ((anchor != null) && (pending.size() > 0))
			{
				anchor.post(drainRunnable);
			}
		}
	}
	//-----------------------------------------------------------------------------


	/**
	 * Hand the passed job to its {@link ReportTask}
	 * and unregister it.
	 *
	 * @param job        The job to complete.
	 * @param context	A context for the task's callback.
	 */
	private boolean complete(Job job, Context context)
	{
		if (job == null)
		{
			return false;
		}

		synchronized (pending)
		{
			// Removed before the callback, so a job is completed at most once from pending.
			pending.remove(job);
		}

		Object data = job.getData();
		if (!(data instanceof ReportTask))
		{
			return false;
		}

		try
		{
			((ReportTask)data).onShown(context, job.hasFailures(), job.getHadErrors());
		}
		catch (Throwable t)
		{
			//
		}
		job.unregister();
		return true;
	}
	//-----------------------------------------------------------------------------


	private void processAll(Job[] jobs)
	{
		// The anchor is read once, so one drain uses a single context even if the anchor changes
		// meanwhile.
		View v = anchor;
		if (v == null)
		{
			return;
		}

		Context context = v.getContext();
		if ((jobs != null) && (jobs.length > 0))
		{
			for (int i = 0; i < jobs.length; i++)
			{
				complete(jobs[i], context);
			}
		}

		ArrayList<Job> running;
		synchronized (pending)
		{
			if (pending.size() < 1)
			{
				return;
			}
			// Works on a copy, because complete() removes entries from pending.
			running = new ArrayList<Job>(pending);
		}

		Iterator<Job> it = running.iterator();
		while (it.hasNext())
		{
			complete(it.next(), context);
		}
	}
	//-----------------------------------------------------------------------------


	/**
	 * Deliver all finished and pending jobs.
	 */
	private void drainQueue()
	{
		if (anchor == null)
		{
			return;
		}
		Job[] stalled = TaskManager.getFinishedJobs();
		processAll(stalled);
	}
	//─────────────────────────────────────────────────────────────────────────
}
