package com.JalnoVo.Parole.Android;

class ProbeMenuItem extends ParoleActivity.AppNavi.AppNaviButton {
    final ParoleActivity.AppNavi appNavi;

    ProbeMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void execute() {
        new ProbeAction(this);
    }

    @Override
    protected boolean isEnabled() {
        // Probing needs an open, unlocked master.
        return ParoleActivity.hasOpenMasterFile() &&
            ParoleActivity.currentMaster.status.isUnlocked();
    }
}
