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

import android.content.pm.ApplicationInfo;

import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;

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
	/** The app's context. */
	public final Context info;
	private ParoleActivity activity;
	private boolean ready;

	public ParolePluginManager(Context context) {
		super(context, context.getResources().getString(R.string.pluginNamespace));
		info = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Definitions are added in this order; trialPlugin is added only when it agrees to
		// register for this context.
		addDefinition(navigationPlugin);
		addDefinition(syncPlugin);
		addDefinition(exportPlugin);
		addDefinition(importPlugin);
		addDefinition(mailPlugin);
		addDefinition(treePlugin);
		addDefinition(cryptPlugin);
		if (trialPlugin.configure(context, this)) {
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
				if (plugin.loadIcon()) {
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
		return trialPlugin.getDescription();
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

	/** Scans the installed plugins; the app counts as ready from then on. */
	public void init() {
		loadPlugins();
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	public void attach(Context context) {
		watchContext(context);
	}

	/** The screen in front gets the plugins' menu entries. */
	public void setActivity(ParoleActivity activity) {
		if (activity == null || activity == this.activity)
			return;
		this.activity = activity;
		attachMenu(activity);
	}

	/** Back from installing a plugin: the plugins are registered again. */
	public void onPluginResult() {
		reregisterAll();
	}

	/** The start screen was passed once. */
	public void markOpened() {
		ParoleSettings.instance.introDismissed.setValue(true);
	}

	/** A debuggable build, or a setup that asks for debug mode. */
	public boolean isDebugMode() {
		return (info.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
				|| SetupConfig.instance.debugMode;
	}

	/** A developer build: the tester plugin is installed. */
	public boolean isDevBuild() {
		return hasNavigationPlugin();
	}

	/** The ad-free plugin is installed. */
	public boolean isAdFree() {
		return hasTrialPlugin();
	}

	/** The paid version: the ad-free plugin unlocks it. */
	public boolean isPremium() {
		return isAdFree();
	}

	/** The free edition of the app, which never shows the sync bar. */
	public boolean isFree() {
		return info.getResources().getBoolean(R.bool.edition_free);
	}

	/** An advertiser plugin asks for the ad slot. */
	public boolean requiresAds() {
		return isRegistered(mailPlugin);
	}

	/** The trust plugin keeps the device awake for syncs. */
	public boolean isFeatureN() {
		return isRegistered(exportPlugin);
	}

	public boolean hasTreeData() {
		return hasTreePlugin();
	}

	/** Plugins declared by resources are there. */
	public boolean hasCustomResources() {
		return !dynamicPlugins.isEmpty();
	}

	/** Replacement tokens for mail identities: the mail identities tester plugin is installed. */
	public boolean allowsErsatzToken() {
		return isRegistered(syncPlugin);
	}

	/** Files without a password: only for developer builds. */
	public boolean allowsNoKey() {
		return isDevBuild();
	}

	/** The device has a camera to scan QR codes with. */
	public boolean canScanQr() {
		return info.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY);
	}

	/** Expert mode: the developer switch devOptions. */
	public boolean isExpertMode() {
		return ParoleSettings.instance.devOptions.getValue().booleanValue();
	}

	public boolean showReplikTags() {
		return isExpertMode();
	}

	public boolean showsCleanupItems() {
		return isExpertMode();
	}

	/** The roles of the open file may be edited. */
	public boolean isEditMode() {
		return BaumHandler.instance.rolesEnabled;
	}

	/** The open file is usable. */
	public boolean isEnabled() {
		return BaumHandler.instance.enabled;
	}

	/** The open file is unlocked (or has no password). */
	public boolean isUnlocked() {
		return BaumHandler.instance.isUnlocked();
	}

	/** The setup lets the user navigate between the app's screens. */
	public boolean isNavigationEnabled() {
		return !SetupConfig.instance.simplified;
	}

	/** The device has a network connection. */
	public boolean isOnline() {
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) info.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = (manager == null) ? null : manager.getActiveNetworkInfo();
		return (network != null) && network.isConnected();
	}

	/** The files the app knows that are there. */
	public ArrayList<FileItem> getActiveFiles() {
		ArrayList<FileItem> found = new ArrayList<>();
		for (FileItem item : FileRegistry.getInstance(info))
			if (item != null && item.isAvailable())
				found.add(item);
		return found;
	}

	/** The files the app knows that are not there (yet). */
	public ArrayList<FileItem> getPendingFiles() {
		ArrayList<FileItem> found = new ArrayList<>();
		for (FileItem item : FileRegistry.getInstance(info))
			if (item != null && !item.isAvailable())
				found.add(item);
		return found;
	}

}
