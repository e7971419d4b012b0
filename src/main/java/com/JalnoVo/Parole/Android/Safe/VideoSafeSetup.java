/*
 * Setup configuration for the video safe app. The constructor picks the setup activities, turns
 * off the welcome, tips, privacy and license screens, and sets the data folder and backup values.
 * It also changes static defaults in ParoleSettings and AppConfig, so constructing it has global
 * effects. One extra setup step loads the video list.
 */
package com.JalnoVo.Parole.Android.Safe;

import android.content.Context;

import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Setup.ActivitySetup2a;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Parole.files.share.AppConfig;

/**
 * Video Safe: Konfiguration für Setup und Activities
 */
public class VideoSafeSetup extends SetupConfig {
    public VideoSafeSetup() {
        firstActivity = ActivitySetup2a.class;
        skipActivity = ActivityVideoList.class;
        showWelcome = false;
        showTips = false;
        showPrivacy = false;
        showLicense = false;
        // globale Daten
        dataFolder = "Video Safe";
        // The backup uses the data folder name, "Video Safe".
        backupName = dataFolder;
        minApiLevel = 1;
        maxRetries = 1;
        debugMode = true;
        keepData = true;
        restoreOnStart = true;
        // Static values, changed for the whole app whenever this class is constructed.
        ParoleSettings.defaultParoleTime = 9000.0f;
        ParoleSettings.defaultLockMinutes = 1;
        ParoleSettings.instance.setupFlag.setValue(true);
        AppConfig.continueSave = "VideoSafe";
        // eigene Schritte
        addStep(new SetupStep() { @Override public void run(Context context) {
            // load the video list during setup
            VideoList.getInstance(context);
        }});
    }
}
