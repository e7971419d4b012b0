package com.JalnoVo.Parole.Android;

import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Parole.Android.Hilfe.SupportMailer;
import com.JalnoVo.Video.R;

class ContactHelpMenuItem extends ParoleActivity.AppNavi.AppNaviButton {
    final ParoleActivity.AppNavi appNavi;

    ContactHelpMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void execute() {
        // AppPermissions needs the context before the check can be made.
        AppPermissions.setContext(appNavi.activity.getBaseContextRef());
        if (AppPermissions.hasInternetPermission())
            { appNavi.activity.openHelpByName(
                appNavi.activity.getResources()
                        .getString(R.string.pa_kontaktPage)
            ); }
        else
            { new SupportMailer(appNavi.activity.getBaseContextRef())
                    .sendSupportEmail(); }
    }
}
