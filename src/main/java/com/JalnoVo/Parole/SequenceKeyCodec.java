/*
 * Standalone serializer for SequenceKey with the same type id, field ids and field order as the
 * nested SequenceKeySerializer; it sets a different fieldCount. write rejects null and writes
 * revision, then timestamp; read takes them back in that order.
 */
package com.JalnoVo.Parole;

import app.hydrate.Input;
import app.hydrate.ObjectWriter;
import app.hydrate.ReferenceMode;
import app.core.hydrate.SerializerBase;
import app.hydrate.Serializer;

class SequenceKeyCodec extends SerializerBase<SequenceKey> {

	public SequenceKeyCodec() {
		super( (short)15, SequenceKey.class );
		setReferenceMode( ReferenceMode.VALUEREFERENCE );
		markerValue= 182;
		fieldCount= 6;
	}
	
	@Override
	protected void initFields() {
		revisionField= field( (short)-7, short.class );
		timestampField= field( (short)-11, long.class );
	}

	@Override
	public void write( ObjectWriter $, SequenceKey x1 ) {
		if( x1 == null ) throw new NullPointerException();
		revisionField.write( $, x1.revision );
		timestampField.write( $, x1.timestamp );
	}

	@Override
	protected void read( Input $, SequenceKey x1 ) {
		// Auto-unboxing throws NullPointerException if a field reads back null.
		x1.revision= revisionField.readValue( $ );
		x1.timestamp= timestampField.readValue( $ );
	}

	@Override
	protected SequenceKey create( Input $ ) {
		return new SequenceKey( $.context );
	}
	

	private Serializer<Short> revisionField;
	private Serializer<Long>  timestampField;
}
