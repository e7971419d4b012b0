/*
 * Deferred action bound to a ModeSwitchMenuItem that locks an unlocked master, unlocks a locked
 * one, and only refreshes the menu when ensureMasterOpen() returns false.
 */
package com.JalnoVo.Parole.Android;

class ModeSwitchAction extends ParoleActivity.DeferredAction {
    final ModeSwitchMenuItem menuItem;

    ModeSwitchAction(ModeSwitchMenuItem menuItem) {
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
