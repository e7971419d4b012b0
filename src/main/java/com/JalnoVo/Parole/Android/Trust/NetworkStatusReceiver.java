/*
 * Broadcast receiver that starts a sync when the current network level is within the configured
 * limit. It can switch its own manifest component on or off, so it stops receiving broadcasts
 * while sync is off or no files are free.
 */
package com.JalnoVo.Parole.Android.Trust;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.ui.NetworkLevel;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Sync.SyncSettings;

public class NetworkStatusReceiver extends BroadcastReceiver
{

	public NetworkStatusReceiver()
	{
		super();
	}

	private static void setEnabled(Context context, boolean istTrue)
	{
		if(context == null) return;
		
		// Disabling the component stops the system from delivering broadcasts to it, and
		// DONT_KILL_APP keeps the running process alive.
		ComponentName rec = new ComponentName(context, NetworkStatusReceiver.class);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(rec,
				istTrue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The handler is shut down and set up again, so each broadcast works from this context.
		BaumHandler.instance.shutdown();
		BaumHandler.instance.initialize(context);
		int desiredLevel = SyncSettings.INSTANCE.networkSetting.getValue().intValue();	// maximum network level for sync - or <1		
		if(desiredLevel < 1) { setEnabled(context, false); return; }	// Sync disabled - unsubscribe
		
		int currentNetworkStatus = NetworkLevel.levelOf(context);
		if(currentNetworkStatus < 1) return;
		// With a desired level of 2, a current level of 1 or 2 starts sync, while 3 waits for a
		// later broadcast.
		if(currentNetworkStatus > desiredLevel) return;			// Network not good enough yet
		
		BaumHandler.instance.startSync(context, false, false);
	}
	
	public static void setEnabledForCount(Context context, int numberOfFreeFiles)
	{
		if(context == null) return;
		
		int flag = (numberOfFreeFiles <= 0) ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		ComponentName rec = new ComponentName(context,NetworkStatusReceiver.class);
		PackageManager pm = context.getPackageManager();
		
		pm.setComponentEnabledSetting(rec, flag, PackageManager.DONT_KILL_APP);
	}
}
