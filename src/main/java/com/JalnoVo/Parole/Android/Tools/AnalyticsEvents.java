/*
 * Sends named analytics events through AnalyticsLogger. Every public method passes a fixed event
 * name and a details Bundle to the private send. The four plain events send null details. The
 * video-script and rating events build a new Bundle on each call.
 */
package com.JalnoVo.Parole.Android.Tools;

import android.content.Context;
import android.os.Bundle;

import com.JalnoVo.Android.Tools.analytics.AnalyticsLogger;

import util.core.StringUtils;

/** Funktionen fuer die Analyse */
public class AnalyticsEvents {

  /** Interne Schnittstelle */
  private static void send(Context context, String name, Bundle details) {
    // Every event goes through this one call, so a change here affects every event the class
    // sends.
    AnalyticsLogger.logEvent(context, name, details);
  } // send
  
  /** Hintergrund-Synchronisation */
  public static void sendBackgroundSync(Context context) {
    send(context, "BackgroundSync", null);
  } // sendBackgroundSync

  /** Tab-Navigation */
  public static void sendNavigateTab(Context context) {
    send(context, "NavigateTab", null);
  } // sendNavigateTab
  
  /** Setup abgeschlossen */
  public static void sendSetupCompleted(Context context) {
    send(context, "SetupCompleted", null);
  } // sendSetupCompleted
  
  /** Nach dem Wechsel auf Aurita! */
  public static void sendChangedToAurita(Context context) {
    send(context, "ChangedToAurita", null);
  } // sendChangedToAurita
  
  /** Ergebnis der Video-Skript-Operation */
  public static void sendVideoScriptResult(Context context, int video,
      int audio, int frames, String hint) {
    // (1) Paket 
    Bundle details = new Bundle();
    // Video and Audio are stored as ints, while HiddenFrames is stored as text.
    details.putInt("Video", video);
    details.putInt("Audio", audio);
    // The empty-string concatenation turns the count into text, for example 12 becomes "12".
    details.putString("HiddenFrames", "" + frames);
    details.putString("Hint", StringUtils.sanitize(hint));
    send(context, "VideoScriptResult", details);
  } // sendVideoScriptResult

  /** Status der Bewertung */
  public static void sendRateProgress(Context context, int status) {
    // A new Bundle is made for each call, so no details are shared between events.
    Bundle details = new Bundle();
    details.putInt("Status", status);
    send(context, "RateProgress", details);
  } // sendRateProgress
  
} // class AnalyticsEvents
