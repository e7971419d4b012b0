package com.JalnoVo.Parole.Android;

class ResetMenuItem extends ParoleActivity.AppNavi.AppNaviButton {
    final ParoleActivity.AppNavi appNavi;

    ResetMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void execute() {
        // Reset runs through a fresh Navigator of the owning activity.
        appNavi.activity.new Navigator()
                .reset();
    }

    @Override
    protected boolean isEnabled() {
        // Reset is offered only while the open master is unlocked.
        return ParoleActivity.hasOpenMasterFile() &&
                          ParoleActivity.currentMaster.status.isUnlocked();
    }

}
