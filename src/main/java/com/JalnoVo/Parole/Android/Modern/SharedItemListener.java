package com.JalnoVo.Parole.Android.Modern;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

/**
 * Favourites of a row changed: the list is loaded again, so rows and favourite lists agree.
 */
class SharedItemListener extends ClickHandlerList<Object>.ClickHandler {
   final ActivityEasyList outer;
   SharedItemListener(ActivityEasyList activityEasyList, ClickHandlerList<Object> list, View view) {
      list.super(view);
      this.outer = activityEasyList;
   }

   @Override
   public boolean onClick(Object unused) {
      this.outer.refreshList();
      return true;
   }
}
