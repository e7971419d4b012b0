package app.ui.poster;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;

import app.threads.TaskManager.Action;
import app.threads.TaskManager.Job;
import app.threads.TaskManager.Span;

import com.JalnoVo.Android.Tools.DialogManager;

import util.core.StringUtils;

import java.util.ArrayList;

/**
 * Base class for background work that shows its progress in a ReportDialog. start() and
 * startHeadless() can each run at most once, and whichever comes first wins.
 */
public abstract class ReportTask
{
	public static ErrorFormatter errorFormatter;
	/**
	 * Created in the static initializer, so the queue's filter is registered with TaskManager
	 * once, when the class loads.
	 */
	static ReportQueue queue;

	private String pendingTitle;
	protected Span progressInfo;
	protected boolean keepOpen;
	private boolean started;
	private boolean background;
	public final DialogManager host;
	private Job job;
	private final int titleRes;
	private Context context;

	/**
	 * {@link View}s which will be shown together
	 * with this task's progress dialog.
	 *
	 * @see ReportDialog#addViews(ArrayList)
	 */
	private ArrayList<View> addOnViews;


	static
	{
		queue = new ReportQueue();
		errorFormatter = null;
	}


	public interface ErrorFormatter
	{
		String format(Throwable e);
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * @param dm Optional {@link DialogManager} context for
	 * 				the dialog to be shown.
	 * @param titleRes	The resource string used as the task's title.
	 */
	public ReportTask(DialogManager dm, int titleRes)
	{
		progressInfo = new Span();
		addOnViews = new ArrayList<View>();

		host = dm;
		this.titleRes = titleRes;
	}
	//-----------------------------------------------------------------------------


	/**
	 * @param context     Optional application {@link Context}, used
	 *                    to query string resources.
	 * @param titleRes    The resource string to be used as the task's
	 *                    caption in the list of running tasks.
	 */
	public ReportTask(Context context, int titleRes)
	{
		progressInfo = new Span();
		addOnViews = new ArrayList<View>();

		host = DialogManager.fromContext(context);
		this.context = context;
		this.titleRes = titleRes;
	}
	//-----------------------------------------------------------------------------


	/**
	 * Associate all future {@link ReportTask} instances with
	 * the window used by the passed {@link Activity}.
	 */
	public static void attachActivity(Activity activity)
	{
		attachView(getDecorView(activity));
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Associate all future {@link ReportTask}
	 * instances with the passed {@link View}.
	 *
	 * @param view	The seed for completion callbacks.
	 */
	public static void attachView(View view)
	{
		queue.setAnchor(view);
	}
	//-----------------------------------------------------------------------------


	private static View getDecorView(Activity activity)
	{
		if (activity == null)
		{
			return null;
		}
		View view = null;
		try
		{
			Window win = activity.getWindow();
			if (win != null)
			{
				view = win.getDecorView();
			}
		}
		catch (Throwable t)
		{
			//
		}
		return view;
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Add a {@link View} which is shown together with the
	 * {@link ReportDialog}.  Ignored once the task is started.
	 *
	 * @param addOn	The object to be shown together with
	 * 			the {@link ReportDialog} which is tracking
	 * 			the progress of this {@link ReportTask}.
	 * @return		A reference to this object.  This is
	 * 			useful in call chains.
	 */
	public ReportTask addView(View addOn)
	{
		// The add-on list is handed to the dialog when the dialog is created. Views added after
		// start are ignored.
		if (started)
		{
			return this;
		}
		if (addOn == null)
		{
			return this;
		}
		addOnViews.add(addOn);
		return this;
	}
	//─────────────────────────────────────────────────────────────────────────


	ArrayList<View> getAddOns()
	{
		return addOnViews;
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * @return       A {@link Context} for the current task. Might be
	 *               <i>null</i>.
	 */
	public Context getContext()
	{
		// When a host is set, its activity wins even if a context was also given.
		return (host != null)? host.activity : context;
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Retrieve the next pending task title.  The receiver
	 * should display the retrieved title (for example as
	 * the text in a progress dialog's cancel button).
	 *
	 * @return	A string to be displayed (in a progress
	 * 			dialog), or <i>null</i>, when no
	 * 			title is pending.
	 */
	String takeTitle()
	{
		// Reading clears the title, so each override is shown once.
		String title = pendingTitle;
		pendingTitle = null;
		return title;
	}
	//-----------------------------------------------------------------------------


	boolean isBackground()
	{
		return background;
	}
	//─────────────────────────────────────────────────────────────────────────


	public Job getJob()
	{
		return job;
	}
	//─────────────────────────────────────────────────────────────────────────


	protected boolean canCancel()
	{
		return isBackgroundAllowed();
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * @return    When <i>true</i>, the dialog of a failed job is
	 *            dismissed without calling {@link #tryFinish(Job)}.
	 */
	public boolean isBackgroundable()
	{
		return false;
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Called by the {@link ReportQueue} for a job whose
	 * owner is this task.
	 *
	 * @param job				A handle for the background job.
	 * @return    			<i>true</i>, when the job was handled
	 * 						here.
	 */
	protected boolean tryRecover(Job job)
	{
		return false;
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * @return    <i>true</i>, when the progress dialog may offer
	 *            to continue this task in the background.
	 */
	protected boolean isBackgroundAllowed()
	{
		return false;
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Called when the job of the associated {@link ReportDialog}
	 * finished with failures.
	 *
	 * @return		<i>true</i>, when the dialog should be dismissed.
	 */
	protected boolean tryFinish(Job job)
	{
		return false;
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Called, when a progress dialog was dismissed while its
	 * {@link ReportDialog#isRunning()} condition returned <i>true</i>.
	 */
	protected void onAutoDismiss()
	{
		//
	}
	//-----------------------------------------------------------------------------


	/**
	 * Provide an alternative text which might be used for a {@link
	 * ReportDialog}'s <i>background</i> button. In a situation, when
	 * {@link #isBackgroundAllowed()} returns <i>true</i> and this method
	 * returns <i>null</i>, the dialog's default text will be used.
	 *
	 * @see #isBackgroundAllowed()
	 * @see ReportDialog ReportDialog
	 */
	protected String getBackgroundText()
	{
		return null;
	}
	//-----------------------------------------------------------------------------


	protected String getDescription()
	{
		return null;
	}
	//-----------------------------------------------------------------------------


	protected boolean isDismissOnDone()
	{
		return false;
	}
	//-----------------------------------------------------------------------------


	protected abstract void doWork() throws Exception;
	//-----------------------------------------------------------------------------


	protected void setDescription(String title)
	{
		// Has no effect before start, because job is created there and getDescription() then sets
		// the name.
		if (job != null)
		{
			job.name = title;
		}
	}
	//-----------------------------------------------------------------------------


	protected void setTitleOverride(String title)
	{
		pendingTitle = title;
	}
	//-----------------------------------------------------------------------------


	public static String describeError(Throwable t)
	{
		if (t == null)
		{
			return null;
		}
		String result = null;
		if (errorFormatter != null)
		{
			result = errorFormatter.format(t);
		}
		if (!StringUtils.isEmpty(result))
		{
			return result;
		}

		result = t.getLocalizedMessage();
		if (StringUtils.isEmpty(result))
		{
			result = t.getMessage();
		}
		if (StringUtils.isEmpty(result))
		{
			result = t.toString();
		}
		return result;
	}
	//-----------------------------------------------------------------------------


	public ReportTask enableBackground()
	{
		setBackground(true);
		return this;
	}
	//-----------------------------------------------------------------------------


	/**
	 * @param enable        <i>true</i>, when this task should be
	 *                      marked as running in the background.
	 */
	public ReportTask setBackground(boolean enable)
	{
		if (background == enable)
		{
			return this;
		}
		background = enable;
		if (!started)
		{
		}
		return this;
	}
	//-----------------------------------------------------------------------------


	/**
	 * A {@link ReportFragment} restored from a saved state uses a
	 * {@link DelegatingReportTask}. All methods are redirected
	 * to the original task, when the job still references it.
	 */
	static class DelegatingReportTask extends ReportTask
	{
		private ReportTask delegate;
		//-----------------------------------------------------------------------------


		DelegatingReportTask(ReportFragment frag, Job job)
		{
			super(frag.getActivity(), job.priority);
			super.job = job;
			super.started = true;
			Object data = job.owner;

			if (data instanceof ReportTask)
			{
				this.delegate = (ReportTask)data;
			}
		}
		//-----------------------------------------------------------------------------


		@Override
		protected boolean tryRecover(Job job)
		{
			return (delegate != null)?	delegate.tryRecover(job) : super.tryRecover(job);
		}
		//-----------------------------------------------------------------------------


		@Override
		protected boolean isBackgroundAllowed()
		{
			return (delegate != null)?	delegate.isBackgroundAllowed() : super.isBackgroundAllowed();
		}
		//-----------------------------------------------------------------------------


		@Override
		protected void onAutoDismiss()
		{
			if (delegate != null)
			{
				// When delegating, the auto-dismiss is reported to the original task as onShown
				// with no cancel and no expansion.
				delegate.onShown(getContext(), false, false);
			}
			else
			{
				super.onAutoDismiss();
			}
		}
		//-----------------------------------------------------------------------------


		@Override
		String takeTitle()
		{
			return (delegate != null)? delegate.takeTitle() : super.takeTitle();
		}
		//-----------------------------------------------------------------------------


		@Override
		protected boolean canCancel()
		{
			return (delegate != null)?	delegate.canCancel() : super.canCancel();
		}
		//-----------------------------------------------------------------------------


		@Override
		protected void onDetailsToggled(boolean open)
		{
			if (delegate != null)
			{
				delegate.onShown(getContext(), super.job.hasFailures(), open);
			}
			else
			{
				super.onDetailsToggled(open);
			}
		}
		//-----------------------------------------------------------------------------


		@Override
		protected boolean tryFinish(Job job)
		{
			return (delegate != null)?	delegate.tryFinish(job) : super.tryFinish(job);
		}
		//-----------------------------------------------------------------------------


		@Override
		protected void doWork()
		{
			// Nothing to do.
		}
		//-----------------------------------------------------------------------------
	}
	//─────────────────────────────────────────────────────────────────────────


	/**
	 * Let {@link #tryFinish(Job)} decide whether the
	 * dialog of a failed job is dismissed.
	 */
	void finishDialog(ReportDialog dialog)
	{
		if (tryFinish(dialog.getJob()))
		{
			dialog.dismiss();
		}
	}
	//-----------------------------------------------------------------------------


	protected void onShown(Context context, boolean wasCanceled, boolean expanded)
	{
		//
	}
	//-----------------------------------------------------------------------------


	/**
	 * Called when the progress dialog was dismissed.
	 */
	void onDialogResult(ReportDialog dialog)
	{
		// Checks in order: a clean finish, then a background request, then cancel or failure. The
		// first that matches is the only callback made.
		keepOpen = dialog.canRetry();
		if (dialog.isRunning())
		{
			onAutoDismiss();
		}
		else if (dialog.isBackgroundRequested())
		{
			job.finishWith(this);
		}
		else
		{
			onDetailsToggled(dialog.isCanceling());
		}
	}
	//-----------------------------------------------------------------------------


	protected void onDetailsToggled(boolean closed)
	{
		//
	}
	//-----------------------------------------------------------------------------


	public final void startHeadless()
	{
		if (started)
		{
			return;
		}
		started = true;
		job = new Job(null, titleRes);
		job.name = getDescription();
		job.startThreadWith(getTitleText(), this, new Action()
		{
			public void run() throws Exception
			{
				doWork();
			}
		});
	}
	//-----------------------------------------------------------------------------


	/**
	 * Start the current background operation.
	 * <ul><li>
	 * 	Disallow a repetition of this method call.
	 * </li><li>
	 * 	Create a monitoring progress dialog for the task.
	 * </li></ul>
	 */
	public final void start()
	{
		if (started)
		{
			return;
		}
		started = true;

		// The job is created before attachTask, because attachTask reads its index for the
		// fragment tag and the saved state.
		ReportFragment fragment = new ReportFragment();
		job = new Job(fragment, titleRes);
		job.name = getDescription();
		job.startThread(getTitleText(), new Action()
		{
			public void run() throws Exception
			{
				doWork();
			}
		});

		fragment.attachTask(this);
	}
	//-----------------------------------------------------------------------------


	protected String getTitleText()
	{
		Context context = getContext();
		String name = (context != null)? context.getResources().getString(titleRes) : null;
		// A missing context or empty resource falls back to a fixed name.
		if (StringUtils.isEmpty(name))
		{
			name = "HintergrundBericht";
		}
		return name;
	}
}
