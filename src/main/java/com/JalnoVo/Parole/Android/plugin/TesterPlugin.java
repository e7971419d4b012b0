/*
 * Describes an icon-bearing plugin with a fixed launch class that hands option changes and menu
 * preparation to the shared AdManager instance.
 */
package com.JalnoVo.Parole.Android.plugin;

import android.view.Menu;

import app.dto.PluginInfo;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Parole.Android.ads.AdManager;

public class TesterPlugin extends PluginInfo {

	@Override
	public String getClassName() {
		return "com.JalnoVo.Parole.Plugin.Tester.Tester";
	}

	@Override
	public boolean hasIcon() {
		return true;
	}

	@Override
	public void onOptions(DialogManager disp) {
		AdManager.getInstance().onStateChanged(disp);
	}

	/**
	 * Adds no menu items itself; the ad manager supplies them for the dialog activity.
	 */
	@Override
	public void onPrepareMenu(DialogActivity dia, Menu menu) {
		AdManager.getInstance().addMenuItems(dia, menu);
	}
}
