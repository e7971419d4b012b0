/*
 * Describes an icon-bearing plugin that launches a fixed class in the Werber plugin package.
 */
package com.JalnoVo.Parole.Android.plugin;

import app.dto.PluginInfo;

public class WerberPlugin extends PluginInfo {
	@Override
	public String getClassName() {
		return "com.JalnoVo.Parole.Plugin.Werber.Main";
	}

	@Override
	public boolean hasIcon() {
		return true;
	}
}
