package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ParoleSettings;

/**
 * Saves the row size of a mail list in the settings each time the user resizes it.
 */
class ListSizeResizer extends LazyListView.ScalingUnitResizer {
	final ActivityMailList owner;

	ListSizeResizer(ActivityMailList owner, LazyListView list, float min, float max, boolean usesDP) {
		list.super(min, max, usesDP);
		this.owner = owner;
	}

	@Override
	public void onItemSizeChanged(int size) {
		ParoleSettings.instance.zeileSizeMail.setValue(getBaseItemSize());
	}
}
