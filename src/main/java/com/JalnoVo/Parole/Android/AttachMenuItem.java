/*
 * Menu button that opens the background downloads dialog, enabled while a master file is open and
 * either downloads are active or the master's fetch queue has work.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView;

class AttachMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    AttachMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        BackgroundDownloadsView.showDialog(navi.activity.menuHelper);
    }

    @Override
    protected boolean canPerform() {
        // When hasActiveDownloads(true) is true, the fetch queue is not queried.
        return ParoleActivity.hasOpenMasterFile() &&
                         (BackgroundDownloadsView.hasActiveDownloads(true) ||
                          ParoleActivity.currentMaster.getFetchQueue().hasWork(false));
    }
}
