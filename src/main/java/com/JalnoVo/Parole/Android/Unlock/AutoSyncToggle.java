package com.JalnoVo.Parole.Android.Unlock;

import android.content.Context;

import com.JalnoVo.Android.Tools.FlipDetector;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleSettings;

/**
 * starts or stops a flip detector according to the stored setting
 */
public class AutoSyncToggle {

    private FlipDetector monitor;

    /**
     * construct an instance and apply the stored setting to the detector.
     * @param context current context
     */
    public AutoSyncToggle(Context context) {

        // Flipping the device up detaches the watch and, if that succeeds, turns off use of the
        // saved password.
        monitor = new FlipDetector(context, true) {
            @Override
            protected void onFlipUp() {
                if (BaumHandler.instance.detachWatch() )
                    ParoleSettings.instance.paroleSavedUse.setValue(false);
            }
        };

        // The detector runs only while lockOnScreenDown is set.
        applyMonitoring( !ParoleSettings.instance.lockOnScreenDown.getValue() );
    }

    /**
     * stop true stops the detector and false starts it; callers pass the negated setting.
     */
    private void applyMonitoring(boolean stop) {
        if ( stop )
            monitor.stopListening();
        else
            monitor.startListening();
    }

    /**
     * stores the setting and starts or stops the detector accordingly.
     * Does nothing if the setting already has this value.
     * @param onFlipUp new value of the setting
     */
    public void setEnabled(boolean onFlipUp) {
        boolean oldState = ParoleSettings.instance.lockOnScreenDown.getValue();
        if ( oldState==onFlipUp )
            return;

        ParoleSettings.instance.lockOnScreenDown.setValue(onFlipUp);
        // Only called on a real change, so start or stop is never repeated for the same value.
        applyMonitoring(!onFlipUp);
    }

    /**
     * @return the state reported by the detector
     */
    public boolean isRunning() {
        // Reports whether the detector has a sensor, not whether it is listening.
        return monitor.hasSensor();
    }



}
