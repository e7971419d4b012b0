package com.JalnoVo.Android.Tools;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The display the app runs on, read once from the first activity.
 */
public final class DisplayInfo
{
	public static float density = 1.0f;
	public static int widthPixels;
	public static int heightPixels;

	public static void init(Activity activity)
	{
		if (activity == null)
			return;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		density = metrics.density;
		widthPixels = metrics.widthPixels;
		heightPixels = metrics.heightPixels;
	}

	private DisplayInfo()
	{
	}
}
