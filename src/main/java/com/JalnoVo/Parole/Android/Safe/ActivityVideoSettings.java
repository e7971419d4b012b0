/*
 * Settings screen of the video app, built on the browser settings with its own layout. It binds a
 * toggle for SD storage, a button that opens the stored session and then starts the key change, an
 * item that rates the app and shows the version and the activity's icon, and a store link for the
 * no-ad plugin. Each resume hides that store link when the app state is ad-free.
 */
package com.JalnoVo.Parole.Android.Safe;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.JalnoVo.Android.Tools.MarketLinker;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Attach.ActivityBrowserSettings;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Change;
import com.JalnoVo.Parole.Android.Preferences.AboutPreference;
import com.JalnoVo.Parole.Android.Preferences.ActivitySettings;
import com.JalnoVo.Video.R;

/**
 * Video Safe App Konfiguration
 */
public class ActivityVideoSettings extends ActivityBrowserSettings {
    /** item linking to the no-ad plugin in the store */
    private ActivitySettings.SettingItem noAdItem;

    public ActivityVideoSettings() {
        super();
        // The layout id is set here, before any lifecycle call runs.
        layoutId = R.layout.activity_videosafe_settings;
    }

    /** prepare key change: open the session with the stored key if needed */
    private void prepareKeyChange() {
        // An already open session or a missing stored key leaves the settings untouched; otherwise
        // they are opened with the stored key and committed.
        if (ParoleActivity.settings.isOpen()) return;
        String key = ParoleSettings.instance.masterFile.getValue();
        if (key == null) return;
        ParoleActivity.settings.open(key, null, 0, false, false);
        ParoleActivity.settings.commit();
    }

    // --------------------------------------------------------------------
    // Activity
    // --------------------------------------------------------------------
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Optionen der App
        ActivitySettings.BooleanSetting useSD = new ActivitySettings.BooleanSetting(R.id.avs_useSD, ParoleSettings.instance.safeUseSD);
        useSD.setOnResId(R.string.pref_boxenOnSD_summary_on);
        useSD.setOffResId(R.string.pref_boxenOnSD_summary_off);
        // Button: Schlüssel ändern
        new ActivitySettings.SettingItem(R.id.fv_btn_changeKey) {
            @Override protected void onItemClicked() {
                // The session must be open before the key change activity starts.
                ActivityVideoSettings.this.prepareKeyChange();
                ActivityVideoSettings.this.startCall(ActivityB38Change.class, null);
            }
            @Override public void refresh() {
                super.refresh();
            }
        };
        // rate app, showing the version
        ActivitySettings.SettingItem info = new ActivitySettings.SettingItem(R.id.avs_rateUs) {
            @Override protected void onItemClicked() {
                new MarketLinker(ActivityVideoSettings.this.getBaseContext()).rateApp();
            }
            @Override public void refresh() {
                setLabel(AboutPreference.getVersionName(ActivityVideoSettings.this.getBaseContext()));
                super.refresh();
            }
        };
        // setup icon
        ImageView buttonImage = info.getButton().getIcon();
        if (buttonImage != null) {
            try {
                ActivityInfo a = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                buttonImage.setImageResource(a.getIconResource());
            } catch (PackageManager.NameNotFoundException e) {
                // nothing to do
            }
        }
        // Refreshed after the icon is set so the version label appears at once.
        info.refresh();
        // Button: Werbefrei
        noAdItem = new ActivitySettings.SettingItem(R.id.avs_getNoAd) {
            @Override protected void onItemClicked() {
                MarketLinker linker = new MarketLinker(ActivityVideoSettings.this.getBaseContext());
                // Opens the store on the page of the no-ad plugin package.
                linker.selectPackage("com.JalnoVo.Video.Plugin.NoAd");
                linker.launchStore();
            }
        };
    }

    @Override protected void onResume() {
        super.onResume();
        // Checked on each resume, so buying the plugin hides the item the next time the screen is
        // shown.
        if (ParoleActivity.appState.isAdFree())
            noAdItem.setVisibilityValue(View.GONE);
    }
}
