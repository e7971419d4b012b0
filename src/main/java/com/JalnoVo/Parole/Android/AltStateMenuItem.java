package com.JalnoVo.Parole.Android;

class AltStateMenuItem extends ParoleActivity.AppNavi.AppNaviButton {
    final ParoleActivity.AppNavi appNavi;

    AltStateMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void execute() {
        new AltStateAction(this);
    }

    @Override
    protected boolean isSelected() {
        // Shown as selected while the master is in the alternate state.
        return ParoleActivity.hasOpenMasterFile() &&
            ParoleActivity.currentMaster.status.isAlternate();
    }

    @Override
    protected boolean isEnabled() {
        return ParoleActivity.hasOpenMasterFile() &&
                   ParoleActivity.currentMaster.status.isUnlocked();
    }
}
