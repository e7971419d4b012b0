/*
 * Menu button that starts a StateAction, enabled while an open master is unlocked and shown as
 * selected while the master's operations are published.
 */
package com.JalnoVo.Parole.Android;

class StateMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    StateMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        new StateAction(this);
    }

    @Override
    protected boolean isSelected() {
        // The outer test already requires isPublished(), so the inner OR is decided by its first
        // operand and hasPendingFlag() is never called.
        return ParoleActivity.hasOpenMasterFile() &&
                ((ParoleActivity.currentMaster.operations.isPublished()) &&
                            (ParoleActivity.currentMaster.operations.isPublished() ||
                             ParoleActivity.currentMaster.hasPendingFlag()));
    }

    @Override
    protected boolean canPerform() {
        return ParoleActivity.hasOpenMasterFile() &&
                         ParoleActivity.currentMaster.isUnlocked();
    }

}
