/*
 * Plugin description for the file-selection plugin: a fixed activity class, minimum version 3 /
 * "1.2", and a resource reference built from its own drawable, label string and package name.
 */
package com.JalnoVo.Parole.Android.plugin;

import android.view.Menu;

import app.dto.PluginInfo;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Video.R;

public class FilePlugin extends PluginInfo {

	public FilePlugin() {
		super.setMinVersion(3, "1.2");
	}

	@Override
	public String getClassName() {
		return "com.JalnoVo.Parole.Plugin.File.SelectFile";
	}

	/**
	 * Left empty, so this plugin adds nothing to the dialog menu.
	 */
	@Override
	public void onPrepareMenu(DialogActivity dia, Menu menu) {
	}


	@Override
	protected ResourceRef createResourceRef() {
		return new PluginInfo.ResourceRef(R.drawable.fileplugin_v1, R.string.app_name_Plugin_File, "com.JalnoVo.Parole.Plugin.File");
	}
}
