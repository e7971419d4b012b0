/*
 * Keeps the list's left scroll padding equal to the current row unit size plus a fixed padding,
 * and stores the base row size in the settings whenever it changes.
 */
package com.JalnoVo.Parole.Android.Safe;

import android.graphics.RectF;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ParoleSettings;

/**
 * Passt den linken Scroll-Rand der Videoliste an die Zeilengröße an
 *
 */
class ScrollPaddingResizer extends LazyListView.ScalingUnitResizer {

    final ActivityVideoList activity;
    final float padding;

    ScrollPaddingResizer(ActivityVideoList activity, LazyListView source, float minUnit, float maxUnit, boolean smallUnits, float padding) {
      source.super(minUnit, maxUnit, smallUnits);
      this.activity = activity; this.padding = padding;
    }

    @Override
    public void onItemSizeChanged(int value) {
      // Abspeichern in den Einstellungen
      ParoleSettings.instance.zeileSizeMedia.setValue(getBaseItemSize());
      onAttached(value);
    }

    @Override
    public void onAttached(int value) {
      RectF padding = activity.videoList.getScrollPadding();
      // For example, a unit of 100 and a padding of 32 give a left padding of 132.
      padding.left = value + this.padding;
      activity.videoList.setScrollPadding(padding);
    }

}
