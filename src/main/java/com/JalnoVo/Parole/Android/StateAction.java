package com.JalnoVo.Parole.Android;

/** Shows the sync state of the open file: its sync settings. */
class StateAction extends ParoleActivity.DeferredAction {
    final StateMenuItem menuItem;

    StateAction(StateMenuItem menuItem) {
        menuItem.appNavi.activity.super();
        this.menuItem = menuItem;
    }

    @Override
    protected void execute( ParoleActivity.Navigator navigator )
    {
        navigator.showSyncSettings();
    }
}
