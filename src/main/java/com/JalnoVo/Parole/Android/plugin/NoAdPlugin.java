/*
 * Ad-removal plugin whose class name and resource reference depend on configure, so configure must
 * run first. Until it succeeds, getClassName builds on a null prefix and createResourceRef returns
 * null.
 */
package com.JalnoVo.Parole.Android.plugin;

import android.content.Context;
import android.content.res.Resources;

import app.dto.PluginInfo;
import app.dto.PluginRegistry;

import util.core.StringUtils;

import com.JalnoVo.Video.R;

/**
 * Plugin zum Abschalten der Werbung; nur verfügbar, wenn die Ressourcen es erlauben.
 */
public class NoAdPlugin extends PluginInfo {

	private boolean hasMarketName = false;
	private String pluginPrefix = null;


	public NoAdPlugin() {}


	public boolean configure(Context any, PluginRegistry reg) {
		if (reg == null)
			return false;
		if (any == null)
			return false;
		Resources rscs = any.getResources();
		// If the resource flag is false, configuration ends early and both fields keep their
		// defaults.
		if (!rscs.getBoolean(R.bool.pluginNoAd_available))
			return false;

		hasMarketName = !StringUtils.isEmpty(rscs.getString(R.string.pluginNoAd_marketName));
		// For example, a registry prefix "x." gives "x.NoAd", and getClassName then returns
		// "x.NoAd.Werbefrei".
		pluginPrefix = reg.getPrefix() + "NoAd";

		return true;
	}


	/**
	 * @return null, if no market name is configured.
	 */
	@Override
	protected ResourceRef createResourceRef() {
		if (!hasMarketName)
			return null;
		return new ResourceRef(R.drawable.icon_plugin_noad,
				R.string.pluginNoAd_marketName, pluginPrefix);
	}

	@Override
	public String getClassName() {
		return pluginPrefix + ".Werbefrei";
	}

}
