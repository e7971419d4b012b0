package com.JalnoVo.Android.Tools;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * SoftKeyboardDetector
 * <p/>
 * This gets a best guess estimate on whether the soft keyboard is visible, based
 * on the size of the decor view and the user's own view.
 */
public class SoftKeyboardDetector
	{
	public final View targetView;
	private ActivityHelper probe;
	private boolean keyboardShown;
	private boolean initialized;

	public SoftKeyboardDetector(View view)
		{
		targetView = view;
		}

	private boolean ensureProbe()
		{
		if (probe!=null) return true;
		Activity act = null;
		Context ctx = targetView.getContext();
		if (ctx instanceof Activity) act = (Activity) ctx;
		// Without an Activity context no probe is built, and each call tries again.
		if (act==null) return false;
		probe = new ActivityHelper(act);
		return true;
		}

	private boolean reset()
		{
		keyboardShown = false;
		initialized = false;
		return false;
		}

	/**
	 * Compares the current height of the content view against the height
	 * of the decor view. If the current height exceeds 80% of the total
	 * height, keyboard not visible. Otherwise assume keyboard is up.
	 *
	 * @return true if the keyboard appears to be visible
	 */
	public boolean isKeyboardVisible()
		{
		if (targetView==null) return false;
		if (!ensureProbe()) return false; // cannot probe without an activity
		// Fullscreen or an inactive keyboard clears the state, so the next visible view starts a
		// fresh reading.
		if (probe.isFullscreen()) return reset();
		if (!probe.isKeyboardActive()) return reset();

		View vDecor = probe.getDecorView();
		View vContent = probe.getContentView();
		if (vDecor==null || vContent==null) return reset();
		int hDecor = vDecor.getHeight();
		int hContent = vContent.getHeight();
		// A content view taller than 80% of the decor means nothing is covering it.
		if (hContent>0.8*hDecor) return reset();

		int wTarget = targetView.getWidth();
		int hTarget = targetView.getHeight();
		if (hTarget>0.8*hDecor) return reset();
		// once initialized, the previous result is kept
		if (initialized) checkHeights(hTarget, hDecor);
		else if (wTarget>0 || hTarget>0) keyboardShown = checkHeights(hTarget, hDecor);
		else return reset(); // cannot start with empty view
		initialized = true;
		return keyboardShown;
		}

	private boolean checkHeights(int targetHeight, int decorHeight)
		{
		if (targetHeight>0.8*decorHeight) return false;
		// Converted to dp: below 100 dp means shown and above 200 dp means hidden; in between it
		// is shown only when under half the decor height.
		float targetHeightDP = targetHeight/probe.getDisplayMetrics().density;
		if (targetHeightDP > 200) return false;
		return targetHeightDP < 100 || targetHeight < 0.5*decorHeight;
		}

	}
