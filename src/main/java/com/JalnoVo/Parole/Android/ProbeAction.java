package com.JalnoVo.Parole.Android;

/** Syncs the open file now, which probes the server. */
class ProbeAction extends ParoleActivity.DeferredAction {
    final ProbeMenuItem menuItem;

    ProbeAction(ProbeMenuItem menuItem) {
        menuItem.appNavi.activity.super();
        this.menuItem = menuItem;
    }

    @Override
    protected void execute( ParoleActivity.Navigator navigator )
    {
        navigator.getActivity().startInstantSync();
    }
}
