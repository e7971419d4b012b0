package com.JalnoVo.Parole.Android;

/** Shows the sync state of the files: the history of their syncs. */
class StateAction extends ParoleActivity.DeferredAction {
    final StateMenuItem menuItem;

    StateAction(StateMenuItem menuItem) {
        menuItem.appNavi.activity.super();
        this.menuItem = menuItem;
    }

    @Override
    protected void execute( ParoleActivity.Navigator navigator )
    {
        navigator.getActivity().startCall(com.JalnoVo.Parole.Android.Sync.ActivitySyncProtokoll.class, null);
    }
}
