package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import app.dto.PluginRegistry;

import com.JalnoVo.Parole.Android.plugin.EuPlugin;
import com.JalnoVo.Parole.Android.plugin.FilePlugin;
import com.JalnoVo.Parole.Android.plugin.MailIdentitiesTesterPlugin;
import com.JalnoVo.Parole.Android.plugin.NoAdPlugin;
import com.JalnoVo.Parole.Android.plugin.ResourcePlugin;
import com.JalnoVo.Parole.Android.plugin.ScreenshotPlugin;
import com.JalnoVo.Parole.Android.plugin.TesterPlugin;
import com.JalnoVo.Parole.Android.plugin.TreeDataPlugin;
import com.JalnoVo.Parole.Android.plugin.TrustPlugin;
import com.JalnoVo.Parole.Android.plugin.WerberPlugin;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

/**
 * Builds the fixed plugin set and then adds resource-declared plugins, all under the namespace
 * read from resources.
 */
public class ParolePluginManager extends PluginRegistry {

	final FilePlugin backupPlugin = new FilePlugin();
	final NoAdPlugin trialPlugin = new NoAdPlugin();
	final TesterPlugin navigationPlugin = new TesterPlugin();
	public final MailIdentitiesTesterPlugin syncPlugin = new MailIdentitiesTesterPlugin();
	public final TrustPlugin exportPlugin = new TrustPlugin();
	public final EuPlugin cryptPlugin = new EuPlugin();
	public final ScreenshotPlugin importPlugin = new ScreenshotPlugin();
	public final WerberPlugin mailPlugin = new WerberPlugin();
	public final TreeDataPlugin treePlugin = new TreeDataPlugin();
	private ArrayList<ResourcePlugin> dynamicPlugins = new ArrayList<ResourcePlugin>();

	public ParolePluginManager(Context context) {
		super(context, context.getResources().getString(R.string.pluginNamespace));
		// Definitions are added in this order; trialPlugin is added only when it agrees to
		// register for this context.
		addDefinition(navigationPlugin);
		addDefinition(syncPlugin);
		addDefinition(exportPlugin);
		addDefinition(importPlugin);
		addDefinition(mailPlugin);
		addDefinition(treePlugin);
		addDefinition(cryptPlugin);
		if (trialPlugin.shouldRegister(context, this)) {
			addDefinition(trialPlugin);
		}

		// Each item of plugin_list names a resource for one ResourcePlugin; items that are not
		// valid are skipped.
		TypedArray plugins = context.getResources().obtainTypedArray(R.array.plugin_list);
		for (int n=0; n < plugins.length(); n++) {
			TypedValue value = plugins.peekValue(n);
			// peekValue returns null for an index that holds no value.
			if (value != null) {
				ResourcePlugin plugin = new ResourcePlugin(context, value.resourceId);
				if (plugin.isValid()) {
					// Valid resource plugins are kept locally as well as being passed to the
					// registry.
					dynamicPlugins.add(plugin);
					addDefinition(plugin);
				}
			}
		}
		// The TypedArray must be recycled after use, and must not be read afterwards.
		plugins.recycle();
	}

	@Override
	protected void applyStyle(String namespace, TypedArray attributes) {
		PluginAttributes.apply(namespace, attributes, true);
	}

	public String ownVersionCode() {
		// The version code comes from trialPlugin even when it was not registered.
		return trialPlugin.getVersionCode();
	}

	public boolean hasCryptPlugin() {
		return isRegistered(cryptPlugin);
	}
	public boolean hasTrialPlugin() {
		return isRegistered(trialPlugin);
	}
	public boolean hasImportPlugin() {
		return isRegistered(importPlugin);
	}
	public boolean hasNavigationPlugin() {
		return isRegistered(navigationPlugin);
	}
	public boolean hasMailPlugin() {
		return isRegistered(mailPlugin);
	}
	public boolean hasExportPlugin() {
		return isRegistered(exportPlugin);
	}
	public boolean hasTreePlugin() {
		return isRegistered(treePlugin);
	}

	/**
	 * Unlike the has methods, these call registerPlugin instead of isRegistered.
	 */
	public boolean isTrialPluginActive() {
		return registerPlugin(trialPlugin);
	}
	public boolean isExportPluginActive() {
		return registerPlugin(exportPlugin);
	}

	public boolean isAvailable() {
		return true;
	}

}
