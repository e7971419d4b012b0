package com.JalnoVo.Parole.Android;

import com.JalnoVo.Android.Tools.AppPermissions;

class GuardedMenuItem extends ParoleActivity.AppNavi.AppNaviButton {
    final ParoleActivity.AppNavi appNavi;

    GuardedMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void execute() {
        // The open-master check is repeated here because the state can change between enabling and
        // clicking.
        if (!ParoleActivity.hasOpenMasterFile())
            { return; }

        appNavi.activity.new Navigator()
                .openOnline();
    } // execute

    @Override
    protected boolean isEnabled() {
        // AppPermissions is given the context before asking, since the permission check relies on
        // it.
        AppPermissions.setContext(appNavi.activity.getBaseContextRef());
        if (!AppPermissions.hasInternetPermission())
            { return false; }

        return ParoleActivity.hasOpenMasterFile();
    } // isEnabled
}
