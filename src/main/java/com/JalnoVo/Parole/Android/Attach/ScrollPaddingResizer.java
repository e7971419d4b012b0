/*
 * Resizer for the attachment list that, whenever the item size changes, sets the list's left
 * scroll padding to that size and leaves the other sides at zero.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.graphics.RectF;

import com.JalnoVo.Android.Widget.LazyListView;

class ScrollPaddingResizer extends LazyListView.ScalingUnitResizer {
	private KnotenAttachedLineView owner;

	ScrollPaddingResizer(KnotenAttachedLineView owner, LazyListView target, float minRange, float maxRange, boolean linear) {
		// A qualified super call, because ScalingUnitResizer is an inner class of LazyListView,
		// bound here to target.
		target.super(minRange, maxRange, linear);
		this.owner = owner;
	}

	@Override
	public void onItemSizeChanged(int mag) {
			owner.attachedList.setScrollPadding(new RectF(mag, 0, 0, 0));
	}
}
