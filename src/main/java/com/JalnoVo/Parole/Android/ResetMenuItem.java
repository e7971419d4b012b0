/*
 * Menu button that restarts through a new Navigator of its activity, enabled only while an open
 * master file is unlocked; perform does not check that condition again.
 */
package com.JalnoVo.Parole.Android;

class ResetMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    ResetMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        navi.activity.new Navigator()
                .restart();
    }

    @Override
    protected boolean canPerform() {
        return ParoleActivity.hasOpenMasterFile() &&
                          ParoleActivity.currentMaster.isUnlocked();
    }

}
