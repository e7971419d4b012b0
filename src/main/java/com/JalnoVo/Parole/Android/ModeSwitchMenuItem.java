/*
 * Menu button that starts a ModeSwitchAction; it is offered only when keepData is off and an open
 * master file is locked, which is the reverse of AltModeMenuItem's unlocked condition.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Android.Setup.SetupConfig;

class ModeSwitchMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    ModeSwitchMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        new ModeSwitchAction(this);
    }

    @Override
    protected boolean canPerform() {
        if (SetupConfig.instance.keepData)
            { return false; }

        if (!ParoleActivity.hasOpenMasterFile())
            { return false; }

        return !ParoleActivity.currentMaster.isUnlocked();
    }
}
