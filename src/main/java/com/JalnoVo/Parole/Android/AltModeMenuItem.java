/*
 * Menu button that hands its work to a new AltModeAction and is enabled only while a master file
 * is open and unlocked.
 */
package com.JalnoVo.Parole.Android;

class AltModeMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    AltModeMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        // Only constructs the action; no reference to it is kept.
        new AltModeAction(this);
    }

    @Override
    protected boolean canPerform() {
        if (!ParoleActivity.hasOpenMasterFile())
            { return false; }

        return ParoleActivity.currentMaster.isUnlocked();
    }
}
