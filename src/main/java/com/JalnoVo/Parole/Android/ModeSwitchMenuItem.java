package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Android.Setup.SetupConfig;

class ModeSwitchMenuItem extends ParoleActivity.AppNavi.AppNaviButton {
    final ParoleActivity.AppNavi appNavi;

    ModeSwitchMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void execute() {
        new ModeSwitchAction(this);
    }

    @Override
    protected boolean isEnabled() {
        // keepData hides the mode switch completely.
        if (SetupConfig.instance.keepData)
            { return false; }

        if (!ParoleActivity.hasOpenMasterFile())
            { return false; }

        // Offered only while locked, even though the action can also lock.
        return !ParoleActivity.currentMaster.status.isUnlocked();
    }
}
