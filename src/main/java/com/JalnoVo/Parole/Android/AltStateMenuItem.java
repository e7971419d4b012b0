/*
 * Menu button for AltStateAction: it shows as selected when the open master's default is
 * redirected, and it can be used only while that master is unlocked.
 */
package com.JalnoVo.Parole.Android;

class AltStateMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    AltStateMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        new AltStateAction(this);
    }

    @Override
    protected boolean isSelected() {
        // Short-circuit evaluation leaves currentMaster untouched when no master file is open.
        return ParoleActivity.hasOpenMasterFile() &&
            ParoleActivity.currentMaster.isDefaultRedirected();
    }

    @Override
    protected boolean canPerform() {
        return ParoleActivity.hasOpenMasterFile() &&
                   ParoleActivity.currentMaster.isUnlocked();
    }
}
