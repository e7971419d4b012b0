/*
 * Row-size resizer for the stack list that turns the offset of each size change into left scroll
 * padding on the activity's item list.
 */
package com.JalnoVo.Parole.Android.Tools;

import android.graphics.RectF;

import com.JalnoVo.Android.Widget.LazyListView;

class ScrollPaddingResizer
    extends LazyListView.ScalingUnitResizer
{
    ScrollPaddingResizer(ActivityGlobalStack gsc, LazyListView tool, float minValue, float maxValue, boolean asPercent)
    {
		// tool.super creates this resizer as an inner instance of the given list.
		tool.super(minValue, maxValue, asPercent);
        stack = gsc;
    }
    final ActivityGlobalStack stack;

    @Override
    public void onItemSizeChanged(int offset)
    {
        applyScrollPadding(offset);
    }

    public void applyScrollPadding(int offset)
    {
		stack.itemList.setScrollPadding(new RectF(offset, 0, 0, 0));
    }
}
