package com.JalnoVo.Parole.Android.Modern;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

/**
 * A header action on a row opens the node for editing (a category in its own editor).
 */
class EditKnotenListener extends ClickHandlerList<Knoten>.ClickHandler {
   final ActivityEasyList outer;
   EditKnotenListener(ActivityEasyList activityEasyList, ClickHandlerList<Knoten> list, View view) {
      list.super(view);
      this.outer = activityEasyList;
   }

   @Override
   public boolean onClick(Knoten knoten) {
      return this.outer.openNode(knoten);
   }
}
