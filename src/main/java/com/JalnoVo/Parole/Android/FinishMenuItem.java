/*
 * Menu button, marked deferred at construction, that runs a FinishAction and closes the navigation
 * only when that action returns true; it is disabled when keepData is set, when no master is open,
 * or while a sync runs.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Android.Setup.SetupConfig;

class FinishMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    FinishMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
        deferred = true;
    }

    @Override
    protected void perform() {
        if (new FinishAction(this).perform())
           { navi.close(); }
    }

    @Override
    protected boolean canPerform() {
        if (SetupConfig.instance.keepData)
            { return false; }
        return ParoleActivity.hasOpenMasterFile() &&
                         (!ParoleActivity.settings.isSyncing());
    }
}
