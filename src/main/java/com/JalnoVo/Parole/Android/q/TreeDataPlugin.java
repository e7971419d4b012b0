package com.JalnoVo.Parole.Android.q;

import app.dto.PluginInfo;

public class TreeDataPlugin extends PluginInfo {
	@Override
	public String getClassName() {
		return "com.JalnoVo.Parole.Plugin.TreeData.Main";
	}
}
