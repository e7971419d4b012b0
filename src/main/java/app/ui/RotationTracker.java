package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

/**
 * Reads the display's rotation (in quarter turns, Surface.ROTATION_0 to ROTATION_270) for views
 * that turn their content against the device's turn.
 */
public final class RotationTracker {

	private RotationTracker() {
	}

	/** Makes sure the view's display is known before the first getRotation. */
	public static void start(View view) {
		getRotation(view);
	}

	public static int getRotation(View view) {
		Display display = view.getDisplay();
		if (display == null) {
			WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
			if (wm == null) return Surface.ROTATION_0;
			display = wm.getDefaultDisplay();
		}
		return display.getRotation();
	}

	public static DisplayMetrics getDisplayMetrics(View view) {
		return view.getResources().getDisplayMetrics();
	}

	/** The requested orientation that keeps the activity as it is shown now. */
	public static int lockedOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		boolean landscape = activity.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		boolean turned = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
		if (landscape) {
			return turned ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return turned ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
}
