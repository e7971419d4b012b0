package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.Persist;

/**
 * A field definition kept in a vault (registered as type 35): its card, label and hint, its
 * priority and usage, its type and its flags.
 */
@Persist.Types({ CardField.class })
public class AttributedItem extends BaseStream {

	/** Set on a definition that was deleted. */
	public static final short FLAG_DELETED = 0x4000;

	CardField card;
	String label;
	String hint;
	byte priority;
	byte usage;
	byte type;
	short flags;
	ObjectDomain.Ref<Knoten> owner;

	public AttributedItem( Knoten owner, CardField card ) {
		super( owner.getDomain(), true );
		this.owner = ObjectDomain.refOf( owner );
		this.card = card;
	}

	protected AttributedItem( Context3 $ ) {
		super( $, false );
	}

	public boolean isValid() {
		return getDomain() != null && !isDeleted();
	}

	public boolean isDeleted() {
		return hasFlag( FLAG_DELETED );
	}

	public Knoten getOwner() {
		return ObjectDomain.resolve( owner );
	}

	public CardField getCard() {
		return card;
	}

	public void setCard( CardField card ) {
		this.card = card;
		touch();
	}

	/** The kind of the item's card, 0 without one. */
	public byte getCardType() {
		return card == null ? 0 : card.getKind();
	}

	public String getLabel() {
		return label != null ? label : card == null ? null : card.getLabel();
	}

	public void setLabel( String label ) {
		this.label = label;
		touch();
	}

	public String getHint() {
		return hint;
	}

	public void setHint( String hint ) {
		this.hint = hint;
		touch();
	}

	public byte getPriority() {
		return priority;
	}

	public void setPriority( byte priority ) {
		this.priority = priority;
		touch();
	}

	public byte getUsage() {
		return usage;
	}

	public void setUsage( byte usage ) {
		this.usage = usage;
		touch();
	}

	public byte getType() {
		return type;
	}

	public void setType( byte type ) {
		this.type = type;
		touch();
	}

	public boolean hasFlag( int flag ) {
		return (flags & flag) == flag;
	}

	public void setFlags( int flags ) {
		this.flags = (short) flags;
		touch();
	}

	public void setFlag( int flag ) {
		setFlags( flags | flag );
	}

	public void clearFlag( int flag ) {
		setFlags( flags & ~flag );
	}

	public void setFlag( int flag, boolean on ) {
		if( on ) setFlag( flag );
		else clearFlag( flag );
	}
}
