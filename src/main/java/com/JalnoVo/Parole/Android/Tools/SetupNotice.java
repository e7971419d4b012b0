package com.JalnoVo.Parole.Android.Tools;

import android.content.Context;

import com.JalnoVo.Parole.Android.ParoleSettings;

/**
 * The notice that a setup was finished, which the main screen shows once (setupFinished). A setup
 * that starts again clears it, so the old notice does not show after it.
 */
public class SetupNotice
{
	public static void clear(Context context)
	{
		ParoleSettings.instance.setupFinished.setValue(false);
	}
}
