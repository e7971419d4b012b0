/*
 * Logs named analytics events through a FirebaseAnalytics instance cached per Context, which is
 * swapped under a lock when another Context arrives; null contexts or event names are ignored.
 */
package com.JalnoVo.Android.Tools.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

	private static FirebaseAnalytics analytics;
	private static Context analyticsContext;
	private static Object lock = new Object();

	private static FirebaseAnalytics getAnalytics(Context context) {

		if (context == null) return null;
		
		synchronized (lock) {
			// The comparison is by identity, so only the very same Context object reuses the
			// cached instance.
			if (analyticsContext == context) return analytics;
			
			analytics = FirebaseAnalytics.getInstance(context);
			analyticsContext = context;
			return analytics;
		}
	}
	
	public static void logEvent(Context context, String eventName, Bundle params) {
		
		if (context == null || eventName == null) return;
		
		FirebaseAnalytics analytics = getAnalytics(context);
		if (params == null) params = Bundle.EMPTY;
		if (analytics != null) analytics.logEvent(eventName, params);
	}
}
