/*
 * Forwards selection events of a Channels.Pair channel to ActivityEasyList.onPairSelected, which
 * starts a mail for the pair's item and meta and reports whether it did.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Android.Channels;

class ParoleSelectionAdapter extends ClickHandlerList<Channels.Pair>.SelectionHandler {
   final ActivityEasyList outer;
   ParoleSelectionAdapter(ActivityEasyList activityEasyList, ClickHandlerList<Channels.Pair> pairClickHandlerList, View selectionView) {
      pairClickHandlerList.super(selectionView);
      this.outer = activityEasyList;
   }

   @Override
   public boolean onSelect(Channels.Pair pair, boolean isSelectedView) {
      return this.outer.onPairSelected(pair, isSelectedView);
   }
}
