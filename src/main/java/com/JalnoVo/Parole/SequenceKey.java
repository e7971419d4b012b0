/*
 * Key made of a timestamp and a revision, with value equality and a serializer. equals and
 * hashCode use both fields, but compareTo uses only the timestamp, so keys that differ only in
 * revision compare as 0 yet are not equal.
 */
package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.Input;
import app.core.hydrate.Meta.Level;
import app.core.hydrate.Meta.Persistent;
import app.core.hydrate.Meta.Schema;
import app.hydrate.ObjectWriter;
import app.hydrate.ReferenceMode;
import app.core.hydrate.SerializerBase;
import app.hydrate.Serializer;

@Persistent
@Schema( level=Level.Values, uses=2 )
public class SequenceKey implements Cloneable, Comparable<SequenceKey> {

	long  timestamp= 0;
	short  revision= 0;
	
	static {
		new SequenceKey( 0, (short)0 );
	}
	
	private SequenceKey( long time, short seq ) {
		this.timestamp= time;
		this.revision= seq;
	}

	/**
	 * Null gives false.
	 */
	public boolean sameAs( SequenceKey value ) {
		return value != null
				&& value.timestamp == timestamp && value.revision == revision;
	}
	
	public SequenceKey copy() {
		return new SequenceKey( timestamp, revision );
	}
	
	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public boolean equals( Object x ) {
		return (x instanceof SequenceKey && sameAs((SequenceKey)x));
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit timestamp into 32 bits by XOR of its halves, then adds the revision;
		// e.g. timestamp 1 and revision 2 give 31*1+2 = 33.
		return 31 * (int)(timestamp ^ (timestamp >>> 32)) + revision;
	}

	@Override
	public int compareTo( SequenceKey key ) {
		if( key == null ) return 1;
		if( key.timestamp > timestamp )
			return 1;
		if( key.timestamp < timestamp )
			return -1;
		return 0;
	}

	
    /**
     * Leaves both fields 0 until the serializer's read fills them.
     */
    SequenceKey( Context3 $ ) {}

	
	
// ------- Serialization Support -------
	
	public static class SequenceKeySerializer extends SerializerBase<SequenceKey> {
	
		public SequenceKeySerializer() {
			super( (short)15, SequenceKey.class );
			setReferenceMode( ReferenceMode.VALUEREFERENCE );
			markerValue= 182;
			fieldCount= 3;
		}
		
		@Override
		protected void initFields() {
			revisionField= field( (short)-7, short.class );
			timestampField= field( (short)-11, long.class );
		}
	
		@Override
		public void write( ObjectWriter $, SequenceKey x1 ) {
			if( x1 == null ) throw new NullPointerException();
			// Read must take revision before timestamp, as written here.
			revisionField.write( $, x1.revision );
			timestampField.write( $, x1.timestamp );
		}
	
		@Override
		protected void read( Input $, SequenceKey x1 ) {
			x1.revision= revisionField.readValue( $ ).shortValue();
			x1.timestamp= timestampField.readValue( $ ).longValue();
		}
	
		@Override
		protected SequenceKey create( Input $ ) {
			return new SequenceKey( $.context );
		}
		
	
		private Serializer<Short> revisionField;
		private Serializer<Long>  timestampField;
	}  
	
}
