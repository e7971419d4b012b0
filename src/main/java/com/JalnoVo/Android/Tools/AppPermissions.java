/*
 * Answers whether the app holds or declares an Android permission, using one stored context and
 * two lazily filled caches. setContext must run first, because every query returns false while no
 * context is stored. checkPermission asks the PackageManager once per permission name and keeps
 * the answer until clearPermissionCache runs. isPermissionDeclared loads the manifest's requested
 * permissions once. Both caches share the permissionCache lock.
 */
package com.JalnoVo.Android.Tools;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import util.core.StringUtils;

import java.util.HashMap;

public class AppPermissions {
    private static Context appContext;
    private static final HashMap<String,Boolean> permissionCache = new HashMap<>();
    private static String[] requestedPermissions;

    public static void setContext(Context context) {
        // A null argument is ignored, and once an Application context is stored, later calls
        // change nothing.
        if ((context == null) || (appContext instanceof Application)) return;
        appContext = context;
        if (appContext instanceof Application) return;
        // Walks the wrapper chain, first through the application context and then through the base
        // context, and stops as soon as an Application is stored. If none is reached, appContext
        // is left at the last context visited. Exceptions from either lookup are swallowed.
        if (context instanceof ContextWrapper) {
            try {
                setContext(((ContextWrapper) context).getApplicationContext());
            } catch (Exception ignore) {
            }
            if (appContext instanceof Application) return;
            try {
                setContext(((ContextWrapper) context).getBaseContext());
            } catch (Exception ignore) {
            }
        }
    }

    public static boolean checkPermission(String permission) {
        boolean granted;
        if (StringUtils.isEmpty(permission)) return false;
        Context c = appContext;
        if (c == null) return false;
        synchronized (permissionCache) {
            Boolean test = permissionCache.get(permission);
            // Denials are cached as well as grants, so a permission granted later still reads as
            // false until clearPermissionCache runs.
            if (test != null) return test;
            PackageManager manager = c.getPackageManager();
            // A missing PackageManager gives false without caching, so the next call asks again.
            if (manager == null) return false;
            granted = manager.checkPermission(permission, c.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            permissionCache.put(permission, granted);
        }
        return granted;
    }

    public static boolean hasInternetPermission() {
        return checkPermission(Manifest.permission.INTERNET);
    }

    public static boolean hasContactsPermission() {
        return checkPermission(Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasRecordAudioPermission() {
        return checkPermission(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasWakeLockPermission() {
        return checkPermission(Manifest.permission.WAKE_LOCK);
    }

    public static boolean hasWriteStoragePermission() {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void clearPermissionCache() {
        synchronized (permissionCache) {
            permissionCache.clear();
        }
    }

    public static boolean isPermissionDeclared(String permission) {
        String[] found;

        if (StringUtils.isEmpty(permission)) return false;
        Context c = appContext;
        if (c == null) return false;
        synchronized (permissionCache) {
            // The list is loaded once and shared by all callers, and clearPermissionCache does not
            // reset it. A missing list becomes an empty array so it is not fetched again. A failed
            // lookup returns false without storing anything, so it is retried next time.
            if (requestedPermissions == null) {
                try {
                    PackageManager manager = c.getPackageManager();
                    if (manager == null) return false;
                    PackageInfo info = manager.getPackageInfo(c.getPackageName(),
                            PackageManager.GET_PERMISSIONS);
                    if (info == null) return false;
                    requestedPermissions = info.requestedPermissions;
                    if (requestedPermissions == null) requestedPermissions = new String[0];
                } catch (Exception ignore) {
                    return false;
                }
            }
            found = requestedPermissions;
        }
        // Scans a local snapshot outside the lock; the shared array is only assigned while it is
        // still null.
        for (String p : found) {
            if (StringUtils.equal(p, permission)) return true;
        }
        return false;
    }

    public static boolean isRecordAudioDeclared() {
        return isPermissionDeclared(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasFingerprintPermission() {
        return checkPermission(Manifest.permission.USE_FINGERPRINT);
    }
}
