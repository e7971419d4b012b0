/*
 * Finds installed apps that answer the jalnovo.intent.action.KEYPAFILE intent and carry the same
 * signature as this app. setAppContext must store a context before any scan runs. scanSiblings,
 * called directly or on the thread that loadSiblingsAsync starts, queries the package manager once
 * and publishes the result into a shared static list guarded by that list's monitor. getSiblings
 * hands out copies of that list, with the own app first.
 */
package com.JalnoVo.Parole.Android.plugin;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;

/**
 * findet Geschwister-Apps mit gleicher Signatur
 */
public class SiblingApps {

	private static Context appContext;
	private static final ArrayList<SiblingApp> siblings = new ArrayList<SiblingApp>();
	private static boolean loadStarted = false;
	private static SiblingApp ownApp;


	/**
	 * merkt sich den Context, bevorzugt den Application-Context.
	 */
	public static void setAppContext(Context appContext) {
		// Once an Application context is stored, later calls return here, so an activity or other
		// shorter-lived context cannot replace it.
		if (appContext == null || SiblingApps.appContext instanceof Application)
			return;
		SiblingApps.appContext = appContext;
		if (SiblingApps.appContext instanceof Application)
			return;
		// Walks wrapper chains by trying the application context first and then the base context;
		// each recursive call stores its argument unless an Application is already held.
		if (appContext instanceof ContextWrapper) {
			try {
				setAppContext(((ContextWrapper) appContext).getApplicationContext());
			}
			catch (Exception e) {
			}
			if (SiblingApps.appContext instanceof Application)
				return;

			try {
				setAppContext(((ContextWrapper) appContext).getBaseContext());
			}
			catch (Exception e) {
			}
		}
	}


	/**
	 * wird asynchron gestartet.
	 */
	public static void loadSiblingsAsync() {
		// This check happens outside the lock, so two quick calls may both start threads; the
		// synchronized flag in scanSiblings stops the second one from loading.
		if (isLoadStarted())
			return;
		new Thread("load Sibling Apps") {
			@Override
			public void run() {
				scanSiblings();
			}
		}.start();
	}

	/**
	 * läuft nur beim ersten Aufruf; fragt den Paketmanager synchron ab.
	 */
	public static void scanSiblings() {
		// With no context nothing happens and loadStarted stays false, so a later call can still
		// scan.
		if (appContext == null)
			return;

		//gibt's bereits einen Versuch? =====================================
		synchronized (siblings) {
			// The flag is set under the lock before the slow query, so only the first caller that
			// has a context performs a scan, even if that scan finds nothing.
			if (loadStarted)
				return;
			loadStarted = true;
		}

		//laden ============================================================
		ArrayList<SiblingApp> others = new ArrayList<SiblingApp>();

		PackageManager pma = appContext.getPackageManager();

		String ownName = appContext.getApplicationInfo().packageName;

		SiblingApp own = null;
		for (ResolveInfo rinfo: pma.queryIntentActivities(new Intent("jalnovo.intent.action.KEYPAFILE"), PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA)) {
			String pkg = rinfo.activityInfo.applicationInfo.packageName;
			String dataDir = rinfo.activityInfo.applicationInfo.dataDir;

			//1. die eigene App
			if (ownName.equals(pkg)) {
				// The own package is kept aside without a signature check and is inserted at index
				// 0 when the results are published.
				own = new SiblingApp(loadLabel(pma, rinfo.activityInfo), pkg, dataDir);
				continue;
			}

			//2. nur Apps mit gleicher Signatur
			if (pma.checkSignatures(ownName, pkg) != PackageManager.SIGNATURE_MATCH)
				continue;

			others.add(new SiblingApp(loadLabel(pma, rinfo.activityInfo), pkg, dataDir));
		}

		//speichern ========================================================
		synchronized (siblings) {
			// The additions happen in one locked step, so getSiblings sees either no entries or
			// the complete list.
			siblings.addAll(others);
			ownApp = own;
			if (ownApp != null)
				siblings.add(0, ownApp);
		}
	}


	private static String loadLabel(PackageManager p, ActivityInfo info) {
		return info.loadLabel(p).toString();
	}

	public static boolean isLoadStarted() {
		synchronized (siblings) {
			return loadStarted;
		}
	}

	/**
	 * alle Apps mit gleicher Signatur, die eigene zuerst.
	 */
	public static ArrayList<SiblingApp> getSiblings() {
		synchronized (siblings) {
			// Returns a copy, so callers can iterate or modify it without holding the lock; the
			// list stays empty until a scan has finished.
			return new ArrayList<SiblingApp>(siblings);
		}
	}


	public static class SiblingApp {
		public final String label;

		/**
		 * = the app's applicationInfo.dataDir
		 */
		public final String dataDir;

		private SiblingApp(String label, String packageName, String dataDir) {
			this.label = label;
			this.dataDir = dataDir;
		}
	}
}
