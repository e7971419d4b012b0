/*
 * Describes an icon-bearing plugin that launches a fixed class in the Screenshot plugin package.
 */
package com.JalnoVo.Parole.Android.plugin;

import app.dto.PluginInfo;

public class ScreenshotPlugin extends PluginInfo {

	@Override
	public String getClassName() {
		return "com.JalnoVo.Parole.Plugin.Screenshot.Main";
	}

	@Override
	public boolean hasIcon() {
		return true;
	}
}
