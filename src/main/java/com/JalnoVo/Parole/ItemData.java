package com.JalnoVo.Parole;

import app.hydrate.TypedList;

/** The content of a message: its field edits and what is known of its attachments, in order. */
public class ItemData {

	TypedList<FieldEdit> edits = new TypedList<FieldEdit>();
	TypedList<AttachmentInfo> fields = new TypedList<AttachmentInfo>();

	public ItemData() {
	}

	public TypedList<FieldEdit> getEdits() {
		return edits;
	}

	public TypedList<AttachmentInfo> getFields() {
		return fields;
	}
}
