package com.JalnoVo.Parole.Android;

class StateMenuItem extends ParoleActivity.AppNavi.AppNaviButton {
    final ParoleActivity.AppNavi appNavi;

    StateMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void execute() {
        new StateAction(this);
    }

    @Override
    protected boolean isSelected() {
        // The outer isKnown makes the isPending branch unreachable, so the result equals open
        // master and isKnown.
        return ParoleActivity.hasOpenMasterFile() &&
                ((ParoleActivity.currentMaster.status.isKnown()) &&
                            (ParoleActivity.currentMaster.status.isKnown() ||
                             ParoleActivity.currentMaster.status.isPending()));
    }

    @Override
    protected boolean isEnabled() {
        return ParoleActivity.hasOpenMasterFile() &&
                         ParoleActivity.currentMaster.status.isUnlocked();
    }

}
