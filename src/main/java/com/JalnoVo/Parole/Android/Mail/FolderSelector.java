/*
 * Selector for the archive folder list that allows every item, and records a chosen folder in the
 * control's folderCache only while the control has an active session.
 */
package com.JalnoVo.Parole.Android.Mail;

import app.hydrate.ObjectDomain;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Knoten;

class FolderSelector extends LazyListView.Selector {
	final ArchiveFolderControl control;

	FolderSelector(ArchiveFolderControl control, LazyListView list) {
		list.super();
		this.control = control;
	}
	@Override public boolean canSelect(Object item) {
		if (item instanceof Knoten&&control.activeSelection!=null) {
			control.folderCache=ObjectDomain.refOf((Knoten) item);
		}
		return true;
	}
}
