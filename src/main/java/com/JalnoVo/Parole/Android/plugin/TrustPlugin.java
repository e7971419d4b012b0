/*
 * Describes the Trust plugin, which requires plugin version 2 and supplies its own icon, label and
 * launch class.
 */
package com.JalnoVo.Parole.Android.plugin;

import android.view.Menu;

import app.dto.PluginInfo;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Video.R;

public class TrustPlugin extends PluginInfo {

	public TrustPlugin() {
		super.setMinVersion(2, "2.0");
	}


	@Override
	public String getClassName() {
		return "com.JalnoVo.Parole.Plugin.Trust.Main";
	}

	/**
	 * Adds no menu items.
	 */
	@Override
	public void onPrepareMenu(DialogActivity dia, Menu menu) {
	}

	@Override
	protected ResourceRef createResourceRef() {
		// The reference pairs the icon and label with the Trust plugin package.
		return new ResourceRef(R.drawable.img_paroletrust, R.string.app_name_Plugin_Trust, "com.JalnoVo.Parole.Plugin.Trust");
	}
}
