/*
 * Finds another installed app that handles a configured action and is signed with the same
 * certificate, and picks targets by a privilege level read from activity metadata. The constructor
 * reads this app's own level and action from resources, then resolves the candidates into static
 * components shared by all instances. The closest lower level becomes the main target, and the
 * highest higher level becomes the fallback that launchParole starts. The path helpers derive that
 * app's data, files and preferences locations from its cached ApplicationInfo.
 */
package com.JalnoVo.Parole.Android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.List;

/** find Parole or a derivative on the device */
public class ParoleLocator {
  private Context context;
  private PackageManager packageManager;
  private String paroleAction = null;
  private int parolePrivilegeLevel;
  private static ComponentName paroleComponent;
  private static ComponentName fallbackComponent;
  private static ApplicationInfo paroleAppInfo;
  private static boolean initialized=false;
  private String ownPackage;

  public ParoleLocator(Context c) {
    context = c;
    ownPackage = context.getApplicationInfo().packageName;
    packageManager = context.getPackageManager();
    parolePrivilegeLevel = context.getResources().getInteger(ParoleResIds.paroleLevel);
    paroleAction = context.getResources().getString(AppResIds.paroleUpdateAction);
    if (!initialized) {
      resolveParoleActivities();
    }
  }

  /**
   * Returns false when the component or action is missing, or when starting the activity throws
   * for any reason.
   */
  private boolean launchActivity(ComponentName compo) {
    if ((compo != null) && (paroleAction != null)) {
      Intent i = new Intent(paroleAction);
      i.setPackage(compo.getPackageName());
      i.setComponent(compo);
      try {
        context.startActivity(i);
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  /**
   * Neither component is cleared before the scan, so a result from an earlier scan stays if this
   * one finds nothing.
   */
  private void resolveParoleActivities() {
    if (paroleAction == null) {
      return;
    }

    Intent it = new Intent(paroleAction);
    int pLevel=-1, coLevel=-1;

    List<ResolveInfo> infos = packageManager
        .queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA);
    for (ResolveInfo info : infos) {
      String thatPackage = info.activityInfo.applicationInfo.packageName;
      if (ownPackage.equals(thatPackage)
      || (packageManager.checkSignatures(ownPackage, thatPackage) != PackageManager.SIGNATURE_MATCH)) {
        continue;
        // Only recognize activities signed by the same source
      }
      // Activities without metadata or without the key get level -1. Because pLevel also starts at
      // -1 and the test is strict, they are never taken as the main target.
      int thatPLevel = info.activityInfo.metaData == null
          ? -1 : info.activityInfo.metaData.getInt("paroleLevel", -1);
      if (thatPLevel == parolePrivilegeLevel) {
        // same level, not the one
        continue;
      }
      // For example, with our level 2 and candidates at 0, 1, 3 and 5, the main target is level 1
      // and the fallback is level 5. On a tie, the first match found is kept.
      if (thatPLevel > parolePrivilegeLevel) {
        // higher level, fallback candidate
        if (thatPLevel > coLevel) {
          fallbackComponent = new ComponentName(thatPackage, info.activityInfo.name);
          coLevel = thatPLevel;
        }
      } else if (thatPLevel > pLevel) {
        // lower level, parole candidate
        paroleComponent =  new ComponentName(thatPackage, info.activityInfo.name);
        pLevel = thatPLevel;
      }
    }
  }

  private ApplicationInfo resolveParoleAppInfo() {
    if (paroleComponent == null) {
      return null;
    }
    // The result is cached statically. A NameNotFoundException leaves the cache null, so the next
    // call looks the package up again.
    if (null != paroleAppInfo) {
      return paroleAppInfo;
    }
    try {
      paroleAppInfo = packageManager.getApplicationInfo(paroleComponent.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException ex) {
      // package not found, leave unset
    }
    return paroleAppInfo;
  }

  public File getParoleDataDir() {
    ApplicationInfo ai = resolveParoleAppInfo();
    if (ai == null) {
      return null;
    }
    return new File(ai.dataDir);
  }

  public File getParoleFilesDir() {
    File dataDir = getParoleDataDir();
    // Null unless the data dir exists, is a directory and is readable. The "files" child itself is
    // not checked.
    if ((dataDir == null) || !dataDir.isDirectory() || !dataDir.canRead()) {
      return null;
    }
    return new File(dataDir, "files");
  }

  public String getParolePackageName() {
    return paroleComponent == null ? null : paroleComponent.getPackageName();
  }

  public File getParolePrefsFile() {
    File dataDir = getParoleDataDir();
    if ((dataDir == null) || !dataDir.isDirectory() || !dataDir.canRead()) {
      return null;
    }
    File prefsDir = new File(dataDir, "shared_prefs");
    // Expects shared_prefs/<package>.xml and returns it only if that file exists.
    File prefsFile = new File(prefsDir, getParolePackageName()+".xml");
    if (!prefsFile.exists()) {
      return null;
    }
    return prefsFile;
  }

  public boolean isParoleInstalled() {
    return paroleComponent != null;
  }

  public boolean isParoleApp() {
    return "com.JalnoVo.Parole".equals(ownPackage);
  }

  public boolean launchParole() {
    // Launches the higher-level fallback component, not paroleComponent.
    return launchActivity(fallbackComponent);
  }
}
