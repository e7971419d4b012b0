package com.JalnoVo.Parole.Android;

/** Switches the open file between its own slots and the alternate (redirected) ones. */
class AltStateAction extends ParoleActivity.DeferredAction {
    final AltStateMenuItem menuItem;

    AltStateAction(AltStateMenuItem menuItem) {
        menuItem.appNavi.activity.super();
        this.menuItem = menuItem;
    }

    @Override
    protected void execute( ParoleActivity.Navigator navigator )
    {
        if (!ParoleActivity.hasOpenMasterFile())
            { return; }
        ParoleActivity.currentMaster.setDefaultRedirected(!ParoleActivity.currentMaster.isDefaultRedirected());
        navigator.showStart();
    }
}
