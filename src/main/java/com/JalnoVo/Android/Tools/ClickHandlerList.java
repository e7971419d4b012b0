package com.JalnoVo.Android.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A channel of click handlers. A handler is created on a list ({@code list.new ClickHandler(view)})
 * and is registered with it at once; it is scoped to a view or to an activity. A dispatch from a
 * source view reaches the handlers of the source's activity, those registered on the source or one
 * of its parents first, and stops at the first handler that consumes the event.
 */
public class ClickHandlerList<T>
{
	private final ArrayList<ClickHandler> handlers = new ArrayList<ClickHandler>();

	/**
	 * Dispatches data from the source view; a null source reaches every handler.
	 *
	 * @return true if a handler consumed the event
	 */
	public boolean dispatch(View source, T data)
	{
		ArrayList<ClickHandler> targets = new ArrayList<ClickHandler>();
		// Handlers on the source and its parents come first, nearest first.
		for (Object p = source; p instanceof View; p = ((View) p).getParent()) {
			for (ClickHandler h : snapshot())
				if (h.getView() == p && !targets.contains(h)) targets.add(h);
		}
		Activity activity = source == null ? null : activityOf(source.getContext());
		for (ClickHandler h : snapshot()) {
			if (targets.contains(h)) continue;
			if (source == null || (activity != null && h.getActivity() == activity)) targets.add(h);
		}
		for (ClickHandler h : targets)
			if (h.deliver(source, data)) return true;
		return false;
	}

	public int size()
	{
		prune();
		return handlers.size();
	}

	public boolean isEmpty()
	{
		return size() == 0;
	}

	private synchronized ArrayList<ClickHandler> snapshot()
	{
		prune();
		return new ArrayList<ClickHandler>(handlers);
	}

	private synchronized void prune()
	{
		for (int i = handlers.size() - 1; i >= 0; i--)
			if (handlers.get(i).isGone()) handlers.remove(i);
	}

	synchronized void add(ClickHandler h)
	{
		handlers.add(h);
	}

	synchronized void remove(ClickHandler h)
	{
		handlers.remove(h);
	}

	static Activity activityOf(Context c)
	{
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/**
	 * A handler of this list. It stays registered until its activity is destroyed (a
	 * {@link DialogActivity} runs it as a pending task then) or until it is run or removed.
	 */
	public class ClickHandler implements Runnable
	{
		private final WeakReference<View> view;
		private final WeakReference<Activity> activity;
		private final boolean scoped;

		public ClickHandler(View view)
		{
			this.view = new WeakReference<View>(view);
			this.activity = new WeakReference<Activity>(view == null ? null : activityOf(view.getContext()));
			this.scoped = view != null;
			register();
		}

		public ClickHandler(Activity activity)
		{
			this.view = new WeakReference<View>(null);
			this.activity = new WeakReference<Activity>(activity);
			this.scoped = activity != null;
			register();
		}

		private void register()
		{
			add(this);
			Activity a = activity.get();
			if (a instanceof DialogActivity) ((DialogActivity) a).addPendingTask(this);
		}

		public View getView()
		{
			return view.get();
		}

		public Activity getActivity()
		{
			return activity.get();
		}

		boolean isGone()
		{
			return scoped && view.get() == null && activity.get() == null;
		}

		boolean deliver(View source, T data)
		{
			return onClick(data);
		}

		/**
		 * Handles the dispatched data.
		 *
		 * @return true if the event is consumed
		 */
		public boolean onClick(T data)
		{
			return false;
		}

		/** Removes the handler from its list. */
		public void remove()
		{
			ClickHandlerList.this.remove(this);
		}

		/** Run when the owning activity is destroyed: the handler leaves its list. */
		@Override
		public void run()
		{
			remove();
		}
	}

	/**
	 * A handler told whether the event came from its own view.
	 */
	public abstract class SelectionHandler extends ClickHandler
	{
		public SelectionHandler(View view)
		{
			super(view);
		}

		@Override
		boolean deliver(View source, T data)
		{
			return onSelect(data, source != null && source == getView());
		}

		public abstract boolean onSelect(T data, boolean isSelectedView);
	}
}
