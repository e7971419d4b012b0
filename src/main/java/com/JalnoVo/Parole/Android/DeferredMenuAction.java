package com.JalnoVo.Parole.Android;

/** Opens the file manager, where the file's earlier states are kept. */
class DeferredMenuAction extends ParoleActivity.DeferredAction {
    final DeferredMenuItem menuItem;

    DeferredMenuAction(DeferredMenuItem menuItem) {
        menuItem.appNavi.activity.super();
        this.menuItem = menuItem;
    }

    @Override
    protected void execute( ParoleActivity.Navigator navigator )
    {
        navigator.showFileManager();
    }
}
