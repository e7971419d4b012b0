/*
 * Menu button that opens the browse view through a new Navigator, enabled only with internet
 * permission and an open master file.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Android.Tools.AppPermissions;

class GuardedMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    GuardedMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        // perform() checks the open master again and does nothing without one.
        if (!ParoleActivity.hasOpenMasterFile())
            { return; }

        navi.activity.new Navigator()
                .browse();
    } // execute

    @Override
    protected boolean canPerform() {
        // The context is set before the permission query on every evaluation.
        AppPermissions.setContext(navi.activity.getApplicationContext());
        if (!AppPermissions.hasInternetPermission())
            { return false; }

        return ParoleActivity.hasOpenMasterFile();
    } // isEnabled
}
