package com.JalnoVo.Parole;

import com.JalnoVo.Android.Tools.CrashlyticsLogListener;
import com.JalnoVo.Parole.Android.ads.PremiumAdManager;

import util.core.AppLog;

/**
 * The constructor builds a PremiumAdManager around this instance and hands the app's log to
 * the crash reporter.
 */
public class ParoleApplication extends android.app.Application
{
    public ParoleApplication()
    {
        AppLog.listener = new CrashlyticsLogListener();
        new PremiumAdManager(this);
    }
}
