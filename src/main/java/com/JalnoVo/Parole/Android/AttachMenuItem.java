package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView;

class AttachMenuItem extends ParoleActivity.AppNavi.AppNaviButton {
    final ParoleActivity.AppNavi appNavi;

    AttachMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void execute() {
        // The downloads dialog opens through the activity's menuHelper.
        BackgroundDownloadsView.showDialog(appNavi.activity.menuHelper);
    }

    @Override
    protected boolean isEnabled() {
        // Needs an open master, plus either a running download or attachments still pending.
        return ParoleActivity.hasOpenMasterFile() &&
                         (BackgroundDownloadsView.hasActiveDownloads(true) ||
                          ParoleActivity.currentMaster.hasPendingAttachments());
    }
}
