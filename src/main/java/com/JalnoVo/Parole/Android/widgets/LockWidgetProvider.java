/*
 * App widget provider that shows a lock state read from BaumHandler and releases it on tap. The
 * static lockOn flag picks one of two layouts for every widget. refresh sets the flag by comparing
 * BaumHandler.getDocumentSize() with elapsed realtime. While the flag is on and widgets exist,
 * each refresh arms a one-shot alarm 30 seconds ahead, whose CheckB38 broadcast runs refresh
 * again. This chain continues until the time has passed and the flag drops. A tap calls
 * BaumHandler.releaseWatch and then refresh.
 */
package com.JalnoVo.Parole.Android.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import util.core.StringUtils;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Video.R;

/**
 * Widget showing the B38 state; a click releases it.
 */
public class LockWidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		// one of this widget-type is added
		super.onEnabled(context);
	}

	/**
	 * widgetCount is updated only by refreshViews and stays 0 until the first redraw. lockOn is
	 * shared by every widget and lasts only as long as the process.
	 */
	private static int widgetCount = 0;
	private static boolean lockOn;

	private static void updateWidget(Context appContext, AppWidgetManager manager, int widgetId) {

		final String LOCK_WIDGET_ACTION = "com.JalnoVo.Parole.Plugin.Trust.Click";

		Intent configIntent = new Intent(appContext, LockWidgetProvider.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		configIntent.setAction(LOCK_WIDGET_ACTION);
		// The per-widget data URI keeps each widget's click intent distinct under
		// FLAG_UPDATE_CURRENT.
		configIntent.setData(Uri.parse("widgetId:" + widgetId));

		PendingIntent configPendingIntent = PendingIntent.getBroadcast(appContext, 0, configIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		int layoutId = lockOn ? R.layout.widget_lock_b38_ein : R.layout.widget_lock_b38_aus;
		RemoteViews views = new RemoteViews(appContext.getPackageName(), layoutId);

		views.setOnClickPendingIntent(R.id.lw_icon, configPendingIntent);
		manager.updateAppWidget(widgetId, views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The state is refreshed before drawing, so the requested ids get the layout for the
		// current state.
		refresh(context);
		for (int idx0 = 0; idx0 < appWidgetIds.length; ++idx0) {
			int appWidgetId = appWidgetIds[idx0];
			updateWidget(context, appWidgetManager, appWidgetId);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		final String PLUGIN_ACTION = "com.JalnoVo.Parole.Plugin.Trust.Click";
		final String L_TEST_INTENT_PARAM = "com.JalnoVo.Parole.Plugin.Trust.CheckB38";
		String action = intent.getAction();
		// CheckB38 comes from the alarm armed by scheduleUpdate, and the click action comes from a
		// widget tap.
		if (StringUtils.equal(action, L_TEST_INTENT_PARAM)) {
			refresh(context);
		} else if (StringUtils.equal(action, PLUGIN_ACTION)) {
			handleClick(context, intent);
		} else {
			super.onReceive(context, intent);
		}
	}

	private static void scheduleUpdate(Context context) {
		// The alarm uses the same intent and request code each time, so a new alarm replaces a
		// pending one instead of stacking.
		final int REFRESH_DELAY_MS = 30000; // 30 sec
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, LockWidgetProvider.class);
		i.setAction("com.JalnoVo.Parole.Plugin.Trust.CheckB38");
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
		// The elapsed-realtime clock matches the time base that setUnlockedUntil compares against.
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + REFRESH_DELAY_MS, pIntent);
	}

	private static void refreshViews(Context context) {
		Log.i("LockWidget", "update Views");
		if (context == null) return;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager == null) return;
		ComponentName componentName = new ComponentName(context, LockWidgetProvider.class);
		int[] widgetIds = manager.getAppWidgetIds(componentName);
		// Recorded here so setUnlockedUntil can skip the alarm when no widget is placed.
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
		// Id 0 stands for a missing widget id, and such a tap releases nothing.
		if (widgetId == 0) return false;

		Log.i("LockWidget", "B38 remove");
		BaumHandler.instance.releaseWatch(context);

		// Re-reads the end time after the release, so the widgets redraw with the new state.
		refresh(context);
		return true;
	}

	public static void setUnlockedUntil(Context context, long unlockTime) {
		// The state is on while unlockTime is still ahead of elapsed realtime; an unchanged off
		// state does no work, an unchanged on state re-checks again.
		boolean newState = unlockTime > SystemClock.elapsedRealtime();
		// For example, at elapsed time 100000 with unlockTime 130000 the state turns on, the
		// widgets redraw and an alarm is set for 130000. When that alarm runs, 130000 > 130000 is
		// false, so the state turns off and no further alarm is set.
		if (!newState && !lockOn) return;
		lockOn = newState;
		refreshViews(context);
		// No alarm is armed when the state is off or no widgets exist, which ends the 30-second
		// chain.
		if (!lockOn || widgetCount <= 0) return;
		scheduleUpdate(context);
	}

	public static void refresh(Context context) {
		// getDocumentSize is the time (elapsed realtime) the unlock of the open file ends.
		setUnlockedUntil(context, BaumHandler.instance.getDocumentSize());
	}

}
