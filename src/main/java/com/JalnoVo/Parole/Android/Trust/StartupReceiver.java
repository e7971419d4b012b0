/*
 * After a device start, restarts the shared handler and runs one sync at once. It then loads the
 * sync settings so the widget provider can schedule the next due sync.
 */
package com.JalnoVo.Parole.Android.Trust;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Sync.SyncSettings;

public class StartupReceiver extends BroadcastReceiver
{
	public StartupReceiver()
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		BaumHandler.instance.shutdown();
		BaumHandler.instance.initialize(context);
		BaumHandler.instance.startSync(context, false, false);
		// alarms do not outlive a restart: the scheduled sync is set again
		SyncSettings.INSTANCE.attach(context);
		SyncSettings.INSTANCE.load();
		com.JalnoVo.Parole.Android.widgets.SyncWidgetProvider.scheduleSyncIfDue(context);
	}
}
