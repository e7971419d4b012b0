/*
 * Scaling resizer for the activity's list: each item size change sets the list's right scroll
 * padding to the new size, with the other three sides left at zero.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.graphics.RectF;

import com.JalnoVo.Android.Widget.LazyListView;

class ScrollPaddingResizer extends LazyListView.ScalingUnitResizer {
   final ActivityEasyList outer;
   ScrollPaddingResizer(ActivityEasyList activityEasyList, LazyListView us, float startScale, float endScale, boolean enabled) {
      us.super(startScale, endScale, enabled);
      this.outer = activityEasyList;
   }

   @Override
   public void onItemSizeChanged(int value) {
      this.applyValue(value);
   }

   public void applyValue(int value) {
      this.outer.knotenList.setScrollPadding(new RectF(0.0F, 0.0F, value, 0.0F));
   }
}
