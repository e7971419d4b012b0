/*
 * Menu button that starts a ProbeAction and is enabled only while a master file is open and
 * unlocked; perform itself does not check that state again.
 */
package com.JalnoVo.Parole.Android;

class ProbeMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    ProbeMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        new ProbeAction(this);
    }

    @Override
    protected boolean canPerform() {
        return ParoleActivity.hasOpenMasterFile() &&
            ParoleActivity.currentMaster.isUnlocked();
    }
}
