/*
 * Names the TreeData plugin's fixed launch class and inherits everything else.
 */
package com.JalnoVo.Parole.Android.plugin;

import app.dto.PluginInfo;

public class TreeDataPlugin extends PluginInfo {
	@Override
	public String getClassName() {
		return "com.JalnoVo.Parole.Plugin.TreeData.Main";
	}
}
