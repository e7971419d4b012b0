/*
 * Resizer for the archive folder list: on each item size change it ignores the width and stores
 * the current base item size in the setting that onCreateView reads back.
 */
package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ParoleSettings;

class ListSizeSaver extends LazyListView.ScalingUnitResizer {
	final ArchiveFolderControl control;

	ListSizeSaver(ArchiveFolderControl control, LazyListView target, float pMin, float pMax, boolean ppdOnly) {
		target.super(pMin, pMax, ppdOnly);
		this.control = control;
	}
	@Override public void onItemSizeChanged(int width) {
		ParoleSettings.instance.zeileSizeArchiveFolder.setValue(control.listResizer.getBaseItemSize());
	}
}
