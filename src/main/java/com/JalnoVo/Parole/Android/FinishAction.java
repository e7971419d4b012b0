package com.JalnoVo.Parole.Android;

/** Locks the open file and leaves the app. */
class FinishAction {
    final FinishMenuItem menuItem;

    FinishAction(FinishMenuItem menuItem) {
        this.menuItem = menuItem;
    }

    /** True when the app is left. */
    boolean perform() {
        ParoleActivity activity = menuItem.appNavi.activity;
        BaumHandler.instance.detachWatch();
        // The master's login is forgotten too, or the lock check would open the file through it.
        new ParoleActivity.MasterSync().reset();
        BaumHandler.instance.exiting = true;
        BaumHandler.instance.commit();
        activity.finish();
        return true;
    }
}
