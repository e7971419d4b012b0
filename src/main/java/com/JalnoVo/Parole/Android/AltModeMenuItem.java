package com.JalnoVo.Parole.Android;

class AltModeMenuItem extends ParoleActivity.AppNavi.AppNaviButton {
    final ParoleActivity.AppNavi appNavi;

    AltModeMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void execute() {
        new AltModeAction(this);
    }

    @Override
    protected boolean isEnabled() {
        // Offered only while unlocked, the mirror of ModeSwitchMenuItem.
        if (!ParoleActivity.hasOpenMasterFile())
            { return false; }

        return ParoleActivity.currentMaster.status.isUnlocked();
    }
}
