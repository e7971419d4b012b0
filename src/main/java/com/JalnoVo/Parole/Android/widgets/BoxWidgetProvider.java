/*
 * App widget provider that ties each widget to a file stored in BoxWidgetStore and opens that file
 * on tap. updateWidget draws the file name and attaches a broadcast PendingIntent aimed back at
 * this provider. onReceive routes that click to openFile. openFile looks up the widget's file and,
 * if another document is open, passes the new path to BaumHandler.setLoadState. It then starts
 * ActivityChangeFile with the path.
 */
package com.JalnoVo.Parole.Android.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import app.hydrate.ObjectDomain;
import util.core.StringUtils;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.File.ActivityChangeFile;
import com.JalnoVo.Parole.Android.File.FileItem;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/**
 * Manage the widgets, that point to content, which has to be opened when the widget is activated.
 * Storage of the widget<->file allocation is handled by {@link BoxWidgetStore}.
 */
public class BoxWidgetProvider extends AppWidgetProvider {
	@Override
	public void onEnabled(Context context) {
		// one of this widget-type is added
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The same action string is used by the lock and sync widgets; it does not collide because
		// each click intent is explicitly addressed to its own provider class.
		if (StringUtils.equal(intent.getAction(), "com.JalnoVo.Parole.Plugin.Trust.Click")) {
			openFile(context, intent);
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each requested id is redrawn from the store before the base class handles the update.
		for (int idx0 = 0; idx0 < appWidgetIds.length; ++idx0) {
			int appWidgetId = appWidgetIds[idx0];
			updateWidget(context, appWidgetManager, appWidgetId);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
		Intent configIntent = new Intent(context, BoxWidgetProvider.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		configIntent.setAction("com.JalnoVo.Parole.Plugin.Trust.Click");
		// The per-widget data URI makes each widget's PendingIntent distinct, since extras do not
		// count when intents are matched. Without it, FLAG_UPDATE_CURRENT would make all widgets
		// share one intent and carry the last widget id.
		configIntent.setData(Uri.parse("widgetId:" + widgetId));
		PendingIntent configPendingIntent = PendingIntent.getBroadcast(context, 0, configIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Null for a widget with no stored file; the text then stays as the layout defines it.
		FileItem file = BoxWidgetStore.getInstance(context).getFile(widgetId);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_box);
		views.setOnClickPendingIntent(R.id.bw_icon, configPendingIntent);
		if (file != null) views.setTextViewText(R.id.bw_text, file.getName());

		appWidgetManager.updateAppWidget(widgetId, views);
	}

	static boolean openFile(Context context, Intent intent) {
		if (intent == null) return false;
		Bundle extras = intent.getExtras();
		if (extras == null) return false;
		// 0 stands for no widget id; a missing id, extras or stored file returns false and opens
		// nothing.
		int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		if (widgetId == 0) return false;
		FileItem item = BoxWidgetStore.getInstance(context).getFile(widgetId);
		if (item == null) return false;
		Log.i("BoxWidget", "open file "+item.getName());
		String path = item.getPath();
		SyncVault old = BaumHandler.instance.document;
		// setLoadState is called only when a document is open and its path differs; with no open
		// document it is skipped.
		if (old != null && !StringUtils.equal(path, ObjectDomain.getPath(old))) {
			BaumHandler.instance.setLoadState(path, null, 0, false, true);
		}
		Intent iOpen = new Intent(context, ActivityChangeFile.class);
		iOpen.setAction("com.JalnoVo.Parole.Action.SelectFile");
		iOpen.putExtra("ExtraFilePath", item.getPath());
		// Required because the activity is started from a receiver context rather than an
		// activity.
		iOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(iOpen);
		return true;
	}
}
