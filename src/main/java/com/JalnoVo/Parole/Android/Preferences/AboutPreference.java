/*
 * Provides a preference row whose summary shows the app label and version. It reads these from
 * static fields that loadVersionInfo fills once per process, and a click opens AboutActivity
 * instead of a dialog. getLabelAndVersion and getVersionName trigger the load, and isDevBuild
 * reports the debuggable flag stored during that load.
 */
package com.JalnoVo.Parole.Android.Preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.JalnoVo.Parole.Android.ads.AdManager;

/** The "About app" dialog.
 */
public class AboutPreference extends DialogPreference {

  private static        String versionName;
  private static        String labelAndVersion;  // Lazy-loaded
  private static        boolean debuggableBuild;  // Set with the version info

  public AboutPreference (Context context, AttributeSet attrs) {
    super(context, attrs);
    }

  /**
   * debuggableBuild is set before isDevBuild is read, because isDevBuild only returns that field.
   */
  private static void loadVersionInfo (final Context ctx) {
    final String  packageName    = ctx.getApplicationInfo().packageName;
    debuggableBuild = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    final boolean isVersionDates = isDevBuild();
    final PackageManager packageManager = ctx.getPackageManager();
    // The trailing space is kept even if the lookup fails, giving for example "Parole " with
    // versionName "?".
    labelAndVersion = ctx.getApplicationInfo().loadLabel(packageManager) + " ";
    try {
      versionName       = packageManager.getPackageInfo(packageName, 0).versionName;
      labelAndVersion += versionName;
      }
    catch (PackageManager.NameNotFoundException e) {
      versionName = "?";
      }
    if (isVersionDates) {
      // The " Entwicklung" suffix is decided by isDevBuild, which returns the debuggable flag.
      labelAndVersion += " Entwicklung";
      }
    }

  public static String getLabelAndVersion(final Context ctx) {
    // A single load fills the label, the version and the flag together, so either getter may come
    // first.
    if (labelAndVersion == null)
      loadVersionInfo(ctx);
    return labelAndVersion;
    }

  public static String getVersionName(final Context ctx) {
    if (versionName == null)
      loadVersionInfo(ctx);
    return versionName;
    }

  @Override
  protected void onAttachedToHierarchy (final PreferenceManager pMgr)  {
    super.onAttachedToHierarchy(pMgr);
    setSummary(getLabelAndVersion(getContext()));
    }
    
  /**
   * Development build? Adds " Entwicklung" to the version label.
   */
  public static boolean isDevBuild () {
    // This is false until one of the getters has loaded the version info.
    return debuggableBuild;
    }

  @Override
  protected void onClick () {
    Intent infoIntent = new Intent(getContext(), AboutActivity.class);
    getContext().startActivity(infoIntent);
    }
}
