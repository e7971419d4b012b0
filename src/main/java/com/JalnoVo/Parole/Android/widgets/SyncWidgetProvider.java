/*
 * App widget provider that shows whether a sync runs, starts or stops one on tap, and owns the
 * alarm for scheduled syncs. The static syncing flag picks the layout. setSyncing changes the flag
 * and, if widgets exist, arms a one-shot CheckSync alarm 30 seconds ahead, which calls setSyncing
 * again with BaumHandler.isSyncRunning(). scheduleSyncIfDue computes the next start from
 * SyncSettings. scheduleSync then arms an RTC alarm whose ScheduledSync broadcast calls
 * BaumHandler.startSync. If the start is already due on a network level the setting does not
 * allow, it enables NetworkStatusReceiver instead.
 */
package com.JalnoVo.Parole.Android.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import app.ui.NetworkLevel;
import util.core.StringUtils;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Sync.SyncSettings;
import com.JalnoVo.Parole.Android.Trust.NetworkStatusReceiver;
import com.JalnoVo.Video.R;

/**
 * Provide a widget to start and stop sync processes.
 */
public class SyncWidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		// one of this widget-type is added
		super.onEnabled(context);
	}

	/**
	 * widgetCount is updated only by refreshViews. syncing is shared by every widget and lasts
	 * only as long as the process.
	 */
	private static int widgetCount = 0;
	private static boolean syncing;

	static void updateWidget(Context appContext, AppWidgetManager manager, int widgetId) {
		String SYNC_WIDGET_ACTION = "com.JalnoVo.Parole.Plugin.Trust.Click";

		Intent configIntent = new Intent(appContext, SyncWidgetProvider.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		configIntent.setAction(SYNC_WIDGET_ACTION);

		PendingIntent configPendingIntent = PendingIntent.getBroadcast(appContext, 0, configIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		int image = syncing ? R.layout.widget_sync_syncing : R.layout.widget_sync;
		RemoteViews views = new RemoteViews(appContext.getPackageName(), image);

		views.setOnClickPendingIntent(R.id.sw_icon, configPendingIntent);
		manager.updateAppWidget(widgetId, views);
	}

	@SuppressWarnings("UnusedDeclaration")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int idx0 = 0; idx0 < appWidgetIds.length; ++idx0) {
			int appWidgetId = appWidgetIds[idx0];
			updateWidget(context, appWidgetManager, appWidgetId);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		final String SYNC_WIDGET_ACTION = "com.JalnoVo.Parole.Plugin.Trust.Click";
		final String SYNC_TEST_INTENT_PARAM = "com.JalnoVo.Parole.Plugin.Trust.CheckSync";
		final String SYNC_INTENT_PARAM = "com.JalnoVo.Parole.Plugin.Trust.ScheduledSync";
		String action = intent.getAction();
		// CheckSync comes from scheduleCheck and ScheduledSync from scheduleSync; the click action
		// comes from a widget tap.
		if (StringUtils.equal(action, SYNC_TEST_INTENT_PARAM)) {
			setSyncing(context, BaumHandler.instance.isSyncRunning());
		} else if (StringUtils.equal(action, SYNC_INTENT_PARAM)) {
			BaumHandler.instance.startSync(context, false, false);
		} else if (StringUtils.equal(action, SYNC_WIDGET_ACTION)) {
			handleClick(context, intent);
		} else {
			super.onReceive(context, intent);
		}
	}

	private static void scheduleCheck(Context context) {
		// A one-shot alarm that replaces any pending one, because the intent and request code are
		// always the same.
		final int REFRESH_DELAY_MS = 30000; // 30 sec
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, SyncWidgetProvider.class);
		i.setAction("com.JalnoVo.Parole.Plugin.Trust.CheckSync");
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + REFRESH_DELAY_MS, pIntent);
	}

	private static void refreshViews(Context context) {
		Log.i("SyncWidget", "update Views: "+syncing);
		if (context == null) return;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager == null) return;
		ComponentName componentName = new ComponentName(context, SyncWidgetProvider.class);
		int[] widgetIds = manager.getAppWidgetIds(componentName);
		widgetCount = widgetIds.length;
		for (int idx0 = 0; idx0 < widgetCount; idx0++) {
			updateWidget(context, manager, widgetIds[idx0]);
		}
	}

	static boolean handleClick(Context context, Intent intent) {
		if (intent == null) return false;
		Bundle extras = intent.getExtras();
		if (extras == null) return false;
		int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		if (widgetId == 0) return false;

		// When no sync is in progress, the new flag is requestSync's result, so a refused request
		// leaves the widget idle. Otherwise the flag is cleared and getSyncHandle(false) is
		// called.
		syncing = !BaumHandler.instance.isInSync();

		if (syncing) {
			syncing = BaumHandler.instance.requestSync(context);
		} else {
			syncing = false;
			BaumHandler.instance.getSyncHandle(false);
		}

		// Redraws directly without arming a CheckSync alarm, unlike setSyncing.
		refreshViews(context);
		return true;
	}

	public static void setSyncing(Context context, boolean newState) {
		if (AppWidgetManager.getInstance(context) == null) return;
		// An unchanged state neither redraws nor arms an alarm, so the CheckSync checks continue
		// only while the running state keeps changing.
		if (syncing == newState) return;
		syncing = newState;
		refreshViews(context);
		if (widgetCount <= 0) return;
		scheduleCheck(context);
	}

	public static boolean scheduleSyncIfDue(Context context) {
		SyncSettings configuration = SyncSettings.INSTANCE;
		// The settings must be loaded before any value is read.
		configuration.ensureLoaded();
		int minLocalFiles = configuration.filesSetting.getValue();
		// A file count, interval or network setting below its minimum returns false without
		// calling scheduleSync, so any alarm set earlier is left as it is.
		if (minLocalFiles < 1) return false;
		long interval = configuration.intervalSetting.getValue();
		if (interval <= 0) return false;
		int networkRequirement = configuration.networkSetting.getValue();
		if (networkRequirement < 1) return false;

		// The interval is in minutes; for example, 10 becomes 600000 ms.
		long intervalMs = interval * 60 * 1000;

		long now = System.currentTimeMillis();
		long start = configuration.nextSync.getValue();

		// The start is moved forward by whole intervals that have passed. For example, with start
		// 1000000, interval 600000 and now 2500000, processed is 2 and nextStart is 2200000, which
		// is still due. A start in the future, or less than one interval past, stays unchanged.
		long processed = (now - start) / intervalMs;
		long nextStart = processed <= 0 ? start : start + processed * intervalMs;

		return scheduleSync(context, nextStart);
	}

	/**
	 * Any earlier ScheduledSync alarm is cancelled first, so each call replaces it; a nextStart of
	 * 0 or less only cancels and returns true.
	 */
	public static boolean scheduleSync(Context context, long nextStart) {
		Intent i = new Intent(context, SyncWidgetProvider.class);
		i.setAction("com.JalnoVo.Parole.Plugin.Trust.ScheduledSync");
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pIntent);

		if (nextStart <= 0) return true;

		long now = System.currentTimeMillis();
		// check immediately?
		if (nextStart <= now) {
			int metered = SyncSettings.INSTANCE.networkSetting.getValue();
			int networkStatus = NetworkLevel.levelOf(context);
			// The start is deferred only when both values are positive and the setting is below
			// the current level, for example setting 1 with level 2. The cancelled alarm is not
			// re-armed in that case.
			if (metered > 0 && networkStatus > 0 && metered < networkStatus) {
				// defer start until network is changed
				NetworkStatusReceiver.setEnabledForCount(context, metered);
				return true;
			}
		}
		// schedule sync start
		int interval = SyncSettings.INSTANCE.intervalSetting.getValue();
        // Clamped to at least 100 ms ahead, so an overdue start fires almost at once.
        nextStart = Math.max(nextStart, now + 100);

		// The repeating period uses the configured minutes; for example, 15 gives 900000 ms, and
		// an interval of 0 or less gives a single alarm.
		if (interval <= 0) {
			manager.set(AlarmManager.RTC_WAKEUP, nextStart, pIntent);
		} else {
			// interval is in minutes
			manager.setRepeating(AlarmManager.RTC_WAKEUP, nextStart, interval * 60000L, pIntent);
		}
		// Once an alarm is armed, NetworkStatusReceiver is set with a count of 0, unlike the
		// deferred branch.
		NetworkStatusReceiver.setEnabledForCount(context, 0);

		return true;
	}
}
