package com.JalnoVo.Parole.Android.plugin;

import android.content.Context;

import app.dto.PluginInfo;

import util.core.StringUtils;

public class ResourcePlugin extends PluginInfo {

	private PluginDescriptor descriptor;

	public ResourcePlugin(Context cont, int resID) {
		this.descriptor = new PluginDescriptor(cont, resID);
	}


	/**
	 * creates a {@link PluginInfo.ResourceRef} from the resource ids of the plugin descriptor.
	 *
	 * @return null if the descriptor names no plugin package.
	 */
	@Override
	protected PluginInfo.ResourceRef createResourceRef() {
		// Without a package the plugin has no resources to reference, so no ResourceRef is built.
		if (StringUtils.isEmpty(descriptor.packageName))
			return null;

		return new PluginInfo.ResourceRef(descriptor.iconResId, descriptor.labelResId, descriptor.packageName);
	}

	@Override
	public String getClassName() {
		// The launch class is always the package name plus ".Main". It is null when the descriptor
		// read no package.
		String pkg = descriptor.packageName;
		if (StringUtils.isEmpty(pkg))
			return null;

		return pkg + ".Main";
	}

	/**
	 * Only reports whether a package is known; nothing is loaded.
	 */
	public boolean loadIcon() {
		return !StringUtils.isEmpty(descriptor.packageName);
	}

	@Override
	public boolean hasIcon() {
		return true;
	}
}
