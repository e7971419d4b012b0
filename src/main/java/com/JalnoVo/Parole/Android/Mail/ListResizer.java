/*
 * Keeps the mail list's scroll padding in step with its item size: a size change saves the
 * resizer's base item size to the settings and then, as on attach, sets the left and right scroll
 * padding to the given dimension.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.graphics.RectF;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ParoleSettings;

class ListResizer extends LazyListView.ScalingUnitResizer {
	final MailControl control;

	ListResizer(MailControl control, LazyListView listView, float minUnit, float maxUnit, boolean atStart) {
		listView.super(minUnit, maxUnit, atStart);
		this.control = control;
	}

	@Override
	public void onItemSizeChanged(int dimen) {
		ParoleSettings.instance.zeileSizeVersand.setValue(control.unitResizer.getBaseItemSize());
		onAttached(dimen);
	}

	@Override
	public void onAttached(int dimen) {
		RectF scroller = control.listView.getScrollPadding();
		scroller.right = scroller.left = dimen;
		control.listView.setScrollPadding(scroller);
	}
}
