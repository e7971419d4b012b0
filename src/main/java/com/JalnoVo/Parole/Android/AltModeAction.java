/*
 * Deferred action that toggles the current master between locked and unlocked, or only refreshes
 * the menu when ensureMasterOpen() returns false.
 */
package com.JalnoVo.Parole.Android;

class AltModeAction extends ParoleActivity.DeferredAction {
    final AltModeMenuItem menuItem;

    AltModeAction(AltModeMenuItem menuItem) {
        // The qualified super call binds this inner-class action to the activity of the item's
        // navigation.
        menuItem.appNavi.activity.super();
        this.menuItem = menuItem;
    }

    @Override
    protected void execute( ParoleActivity.Navigator navigator )
    {
        if (!ParoleActivity.ensureMasterOpen())
            { menuItem.appNavi.activity.refreshMenu(); }
        else
        if (ParoleActivity.currentMaster.isUnlocked())
            { navigator.lock(); }
        else
            { navigator.unlock(); }
    }
}
