/*
 * Selects a clicked Knoten in ActivityEasyList's list and switches the list into move mode,
 * returning false for null. It uses the selector that rebuildList installs, so it acts after the
 * first resume.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Knoten;

class NodeSelector extends ClickHandlerList<Knoten>.ClickHandler {
   final ActivityEasyList outer;
   NodeSelector(ActivityEasyList activityEasyList, ClickHandlerList<Knoten> nodeGeneralClickHandlerList, View selectionView) {
      nodeGeneralClickHandlerList.super(selectionView);
      this.outer = activityEasyList;
   }

   @Override
   public boolean onClick(Knoten knoten) {
      if (knoten == null) {
         return false;
      } else {
         this.outer.selector.setValue(knoten);
         this.outer.knotenList.setMoveMode(true);
         return true;
      }
   }
}
