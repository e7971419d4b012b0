package com.JalnoVo.Parole.Android.Trust;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleSettings;

/** Locks the open file when the screen turns off, if the user chose so (lockOnScreenOff). */
public class ScreenReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			return;
		if (ParoleSettings.instance.lockOnScreenOff.getValue().booleanValue())
			BaumHandler.instance.detachWatch();
	}
}
