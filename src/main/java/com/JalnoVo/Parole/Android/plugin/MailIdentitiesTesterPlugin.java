/*
 * Minimal plugin entry that only names its activity class and inherits everything else.
 */
package com.JalnoVo.Parole.Android.plugin;

import app.dto.PluginInfo;

public class MailIdentitiesTesterPlugin extends PluginInfo {
	@Override
	public String getClassName() {
		return "com.JalnoVo.Parole.Plugin.MailIdentities.Tester";
	}
}
