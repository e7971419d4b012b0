package com.JalnoVo.Android.Tools;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Reads the window state of an activity: its decor and content views, full screen, and whether
 * the input method is active on it.
 */
public class ActivityHelper
{
	private final Activity activity;

	public ActivityHelper(Activity activity)
	{
		this.activity = activity;
	}

	public View getDecorView()
	{
		Window w = activity.getWindow();
		return w == null ? null : w.peekDecorView();
	}

	public View getContentView()
	{
		return activity.findViewById(android.R.id.content);
	}

	public boolean isFullscreen()
	{
		Window w = activity.getWindow();
		return w != null && (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/** True if the input method is active for a view of the activity. */
	public boolean isKeyboardActive()
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm != null && imm.isActive();
	}

	public DisplayMetrics getDisplayMetrics()
	{
		return activity.getResources().getDisplayMetrics();
	}
}
