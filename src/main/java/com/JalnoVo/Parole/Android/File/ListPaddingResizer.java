/*
 * Scales file-list rows between the given limits. Each time the item size changes it stores the
 * new base size in the settings that onCreate reads back, and sets the list's left scroll padding
 * to the new dimension.
 */
package com.JalnoVo.Parole.Android.File;

import android.graphics.RectF;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ParoleSettings;

class ListPaddingResizer extends LazyListView.ScalingUnitResizer {
  final ActivityFileSelect activity;
  
  ListPaddingResizer(ActivityFileSelect activity,
                     LazyListView list, float minScale, float maxScale, boolean wide) {
    list.super(minScale, maxScale, wide);
    this.activity = activity;
  }
  
  @Override
  public void onItemSizeChanged(int newDim) {
    ParoleSettings.instance.zeileSizeFile.setValue(getBaseItemSize());
    applyPadding(newDim);
  }

  public void applyPadding(int newDim) {
    RectF pad = activity.fileList.getScrollPadding();
    pad.left = newDim;
    activity.fileList.setScrollPadding(pad);
  }

}
