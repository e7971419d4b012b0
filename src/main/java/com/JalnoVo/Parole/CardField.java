package com.JalnoVo.Parole;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import util.core.ArrayUtil;

/**
 * The definition of a field of a card: its key, label and hint, its kind (text, group, ...), its
 * type and format, and its flags.
 */
public class CardField {

	/** The key under which the field's value is stored. */
	public String key;
	String label;
	String hint;
	short flags;
	byte kind;
	short type;
	byte format;
	short tag;

	public CardField() {
	}

	public CardField( String key ) {
		this.key = key;
	}

	/** A copy of other. */
	public CardField( CardField other ) {
		if( other == null ) return;
		key = other.key;
		label = other.label;
		hint = other.hint;
		flags = other.flags;
		kind = other.kind;
		type = other.type;
		format = other.format;
		tag = other.tag;
	}

	public CardField( String key, String label, short flags ) {
		this.key = key;
		this.label = label;
		this.flags = flags;
	}

	public CardField( String key, String label, short flags, byte kind ) {
		this( key, label, flags );
		this.kind = kind;
	}

	public String getName() {
		return key;
	}

	/** The label, else the key. */
	public String getLabel() {
		return label != null ? label : key;
	}

	public void setLabel( String label ) {
		this.label = label;
	}

	public String getHint() {
		return hint;
	}

	public void setHint( String hint ) {
		this.hint = hint;
	}

	public String getText() {
		return getLabel();
	}

	public byte getKind() {
		return kind;
	}

	public void setKind( byte kind ) {
		this.kind = kind;
	}

	public short getType() {
		return type;
	}

	public void setType( short type ) {
		this.type = type;
	}

	public byte getFormat() {
		return format;
	}

	public void setFormat( byte format ) {
		this.format = format;
	}

	public void setTag( short tag ) {
		this.tag = tag;
	}

	public short getFlags() {
		return flags;
	}

	public void setFlags( int flags ) {
		this.flags = (short) flags;
	}

	/** True when all bits of flag are set. */
	public boolean hasFlag( int flag ) {
		return (flags & flag) == flag;
	}

	/** True when any bit of mask is set. */
	public boolean hasFlags( int mask ) {
		return (flags & mask) != 0;
	}

	public void addFlag( int flag ) {
		flags |= flag;
	}

	public void clearFlag( int flag ) {
		flags &= ~flag;
	}

	public void setFlag( int flag, boolean on ) {
		if( on ) addFlag( flag );
		else clearFlag( flag );
	}

	/** True when other stands for the same field: same key and kind. */
	public boolean matches( CardField other ) {
		if( other == null ) return false;
		return kind == other.kind && (key == null ? other.key == null : key.equals( other.key ));
	}

	/**
	 * Writes the field into buf at p: kind, flags, then the key's length and UTF-8 bytes, as much
	 * as fits (ArrayUtil.write). Returns the offset after it.
	 */
	public int encode( byte[] buf, int p ) {
		byte[] k = key == null ? new byte[0] : key.getBytes( StandardCharsets.UTF_8 );
		p = ArrayUtil.write( new byte[] { kind, (byte) (flags >> 8), (byte) flags, (byte) (k.length >> 8), (byte) k.length }, buf, p );
		return ArrayUtil.write( k, buf, p );
	}

	/** The fields known to a vault by key, so that equal keys share one definition. */
	public static class Registry {
		private final HashMap<String, CardField> fields = new HashMap<String, CardField>();

		/**
		 * The registered field with tag's key; tag itself is registered when there is none. A kind
		 * other than 0 is set on a field that has none yet.
		 */
		public CardField resolve( CardField tag, byte kind ) {
			if( tag == null ) return null;
			CardField known = fields.get( tag.key );
			if( known == null ) {
				known = new CardField( tag );
				fields.put( tag.key, known );
			}
			if( kind != 0 && known.kind == 0 ) known.kind = kind;
			return known;
		}
	}
}
