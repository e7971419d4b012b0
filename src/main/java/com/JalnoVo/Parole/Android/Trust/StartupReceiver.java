package com.JalnoVo.Parole.Android.Trust;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.JalnoVo.Parole.Android.BaumHandler;

public class StartupReceiver extends BroadcastReceiver
{
	public StartupReceiver()
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Reset then reinitialize so the sync started below runs on a freshly initialised handler.
		BaumHandler.instance.shutdown();
		BaumHandler.instance.initialize(context);
		BaumHandler.instance.startSync(context, false, false);
	}
}
