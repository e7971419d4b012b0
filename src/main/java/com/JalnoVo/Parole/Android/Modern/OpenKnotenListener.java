package com.JalnoVo.Parole.Android.Modern;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

/**
 * Opens a tapped node (a folder as a list, an entry in the viewer or editor).
 */
class OpenKnotenListener extends ClickHandlerList<Knoten>.ClickHandler {
   final ActivityEasyList outer;
   OpenKnotenListener(ActivityEasyList activityEasyList, ClickHandlerList<Knoten> list, View view) {
      list.super(view);
      this.outer = activityEasyList;
   }

   @Override
   public boolean onClick(Knoten knoten) {
      return this.outer.navigateTo(knoten);
   }
}
