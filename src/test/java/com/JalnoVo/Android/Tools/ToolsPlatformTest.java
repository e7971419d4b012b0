package com.JalnoVo.Android.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ToolsPlatformTest {
    @Test
    public void permissionGrantsAreCachedUntilCleared() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[0];
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AppPermissions.setContext(activity);
        AppPermissions.clearPermissionCache();
        assertFalse(AppPermissions.hasRecordAudioPermission());
        info.requestedPermissions = new String[] {Manifest.permission.RECORD_AUDIO};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        assertFalse(AppPermissions.hasRecordAudioPermission());
        AppPermissions.clearPermissionCache();
        assertTrue(AppPermissions.hasRecordAudioPermission());
        assertFalse(AppPermissions.hasInternetPermission());
        assertTrue(AppPermissions.isRecordAudioDeclared());
        assertFalse(AppPermissions.isPermissionDeclared(Manifest.permission.INTERNET));
    }

    @Test
    public void storePageOpensInTheStoreAppOrElseOnTheWeb() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(new MarketLinker(activity).rateApp());
        ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), sent.intent.getData());
        assertEquals(13312, sent.requestCode);

        // no store app: the same page opens in a browser
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=x.y"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertTrue(new MarketLinker(activity).selectPackage("x.y").launchStore());
        assertEquals(web.getData(), shadow.getNextStartedActivityForResult().intent.getData());

        // nothing handles either link (the app's own http viewers switched off)
        for (String viewer : new String[] {"com.JalnoVo.Parole.Android.Attach.ActivityQuickAttach", "com.JalnoVo.Parole.Android.File.ActivityScanQR"})
            activity.getPackageManager().setComponentEnabledSetting(new android.content.ComponentName(activity, viewer),
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertFalse(new MarketLinker(activity).selectPackage("none").launchStore());
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void storePageOpensFromAContextThatIsNoActivity() {
        // the settings screen hands its base context to the linker
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue(new MarketLinker(activity.getBaseContext()).rateApp());
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), sent.getData());
    }
}
