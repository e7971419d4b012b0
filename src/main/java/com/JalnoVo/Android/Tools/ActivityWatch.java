package com.JalnoVo.Android.Tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A quiet window on an activity: reset starts it, it is active until WINDOW_MS have passed, and
 * its end is reported to onChanged(false) on the main thread. Callers use it to keep a view from
 * changing again right after a change.
 */
public class ActivityWatch
{
	public static final long WINDOW_MS = 3000L;

	private final Handler handler;
	private boolean active;
	private final Runnable expire = new Runnable()
	{
		@Override
		public void run()
		{
			if (!active)
				return;
			active = false;
			onChanged(false);
		}
	};

	public ActivityWatch(Activity activity)
	{
		handler = new Handler((activity != null) ? activity.getMainLooper() : Looper.getMainLooper());
	}

	public boolean isActive()
	{
		return active;
	}

	/** Starts a new window. */
	public void reset()
	{
		handler.removeCallbacks(expire);
		active = true;
		handler.postDelayed(expire, WINDOW_MS);
	}

	protected void onChanged(boolean active)
	{
	}
}
