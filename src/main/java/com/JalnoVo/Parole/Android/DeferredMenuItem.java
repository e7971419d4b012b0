/*
 * Menu button that starts a DeferredMenuAction; it is enabled only when the setup allows backups,
 * a master file is open and its undo list is not empty.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Android.Setup.SetupConfig;

class DeferredMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    DeferredMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    @Override
    protected void perform() {
        new DeferredMenuAction(this);
    }

    @Override
    protected boolean canPerform() {
        // The setup switch is tested first, so with backups disabled the master is never queried.
        if (!SetupConfig.instance.allowBackup)
            return false;
        return ParoleActivity.hasOpenMasterFile() &&
                          !ParoleActivity.currentMaster.isUndoEmpty();
    }
}
