/*
 * Menu button for contact help: with internet permission it opens the help page named by a string
 * resource, otherwise it sends a support email through SupportMailer.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Parole.Android.Hilfe.SupportMailer;
import com.JalnoVo.Video.R;

class ContactHelpMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    ContactHelpMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        // The application context is set on AppPermissions before each permission check.
        AppPermissions.setContext(navi.activity.getApplicationContext());
        if (AppPermissions.hasInternetPermission())
            { navi.activity.showHelpPage(
                navi.activity.getResources()
                        .getString(R.string.pa_kontaktPage)
            ); }
        else
            { new SupportMailer(navi.activity.getApplicationContext())
                    .sendSupportEmail(); }
    }
}
