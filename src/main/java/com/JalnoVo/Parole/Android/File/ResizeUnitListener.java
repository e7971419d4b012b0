/*
 * Row resizer for the file list within the bounds given by the activity; each new size is stored
 * in settings, which onCreate restores, and the list's right padding is recomputed.
 */
package com.JalnoVo.Parole.Android.File;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ParoleSettings;

class ResizeUnitListener extends LazyListView.BoundedUnitResizer
{
  final ActivityChangeFile owner;

  ResizeUnitListener(
      ActivityChangeFile $owner,
      LazyListView view,
      float $rmin, float $rmax, boolean $scrollUp)
  {
    view.super($rmin, $rmax, $scrollUp);
    owner = $owner;
  }

  @Override
  public void onItemSizeChanged(int newItemSize)
  {
    ParoleSettings.instance.zeileSizeParoleFile.setValue(newItemSize);
    owner.updateListPadding();
  }
}
