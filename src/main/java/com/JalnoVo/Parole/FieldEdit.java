package com.JalnoVo.Parole;

/** A field of a card with its value, as it is edited and stored. */
public class FieldEdit {

	private CardField field;
	/** The value, or null when the field has none. */
	public String value;

	public FieldEdit() {
		field = new CardField();
	}

	public FieldEdit( CardField field, String value ) {
		this.field = field == null ? new CardField() : field;
		this.value = value;
	}

	public CardField getField() {
		return field;
	}

	public String getName() {
		return field.getName();
	}

	public String getValue() {
		return value;
	}

	public String getText() {
		return value;
	}

	/** True when other is the same field (same key and kind) with the same value. */
	public boolean sameAs( FieldEdit other ) {
		if( other == null || !field.matches( other.field ) ) return false;
		return value == null ? other.value == null : value.equals( other.value );
	}
}
