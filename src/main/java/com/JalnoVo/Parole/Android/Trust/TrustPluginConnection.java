/*
 * Connects to the trust service in a plugin package and creates one shared connection on the first
 * initialize. The package comes from the plugin manager's export plugin when known, otherwise from
 * a fixed default name.
 */
package com.JalnoVo.Parole.Android.Trust;

import android.content.ComponentName;
import android.content.Context;

import app.dto.PluginConnector;
import app.dto.PluginInfo;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParolePluginManager;

public class TrustPluginConnection extends PluginConnector
{
	public TrustPluginConnection(Context context, String packageName)
	{
		super(context, new ComponentName(packageName , "com.JalnoVo.Parole.Plugin.Trust.TrustService"));
	}

	private static TrustPluginConnection instance;
	
	public static void initialize(Context context)
	{
		// Later calls return at once, so the package chosen first stays in use.
		if(instance != null) return;
		if(context == null) return;
		
		String packageName = null;
		ParolePluginManager pMan = ParoleActivity.appState;
		if(pMan != null)
			{
				PluginInfo trustPlugin = pMan.exportPlugin;
				if(trustPlugin != null) packageName = trustPlugin.getName();
			}
		
		if(packageName == null) packageName = "com.JalnoVo.Parole.Plugin.Trust";
		// The application context is used so the connection does not keep the caller's context
		// alive.
		instance = new TrustPluginConnection(context.getApplicationContext(), packageName);
	}
}
