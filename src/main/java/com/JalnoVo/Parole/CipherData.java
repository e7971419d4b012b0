/*
 * Value object holding an encoded byte payload, a label and a timestamp, with its serializer.
 * recode re-encodes the payload from one CipherKit side to another. clone copies the payload array
 * and the timestamp but shares the label string. The serializer writes and reads payload, label
 * and mode in that order and creates instances through the context constructor.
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
import app.hydrate.Timestamp;
import java.io.UnsupportedEncodingException;
import com.JalnoVo.Parole.crypto.CipherKit;

@Persistent
@Schema( level=Level.Values, uses=2 )
public class CipherData  {

	public byte[]  payload;
	public String  label;
	public Timestamp  mode;

	/**
	 * Returns false when there is no payload or the encoding is unsupported. On failure the
	 * payload is unchanged, since it is assigned only after encode returns.
	 */
	boolean recode( CipherKit.Side from, CipherKit.Side to ) {
		if( payload == null ) return false;
		try {
			payload= to.encode( from.decode(payload) );
			return true;
		} catch( UnsupportedEncodingException e ) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public CipherData clone() {
		CipherData  data= new CipherData();
		data.mode= (Timestamp)mode.clone();
		data.payload= (payload == null? null : payload.clone());
		data.label= label;
		return data;
	}

    /**
     * Leaves every field null for the serializer's read to fill.
     */
    protected CipherData( Context3 $ ) {}

	public CipherData() {
		mode= Timestamp.ZERO;
	}

	
	
	
// ------- Serialization Support -------
	
	public static class CipherDataSerializer extends SerializerBase<CipherData> {
	
		public CipherDataSerializer() {
			super( (short)7, CipherData.class );
			setReferenceMode( ReferenceMode.VALUEREFERENCE );
		}
		
		@Override
		protected void initFields() {
			// The field with id 15 is registered but not stored, so write and read never touch it.
			payloadField= field( (short)-20, byte[].class );
			labelField= field( (short)-29, String.class );
			field( (short)15, SequenceKey.class );
			modeField= field( (short)-55, Timestamp.class );
		}
	
		@Override
		public void write( ObjectWriter $, CipherData x1 ) {
			// Read must take fields in this same order.
			if( x1 == null ) throw new NullPointerException();
			payloadField.write( $, x1.payload );
			labelField.write( $, x1.label );
			modeField.write( $, x1.mode );
		}
	
		@Override
		protected void read( Input $, CipherData x1 ) {
			x1.payload= payloadField.readValue( $ );
			x1.label= labelField.readValue( $ );
			x1.mode= modeField.readValue( $ );
		}
	
		@Override
		protected CipherData create( Input $ ) {
			return new CipherData( $.context );
		}
		
	
		private Serializer<byte[]>  payloadField;
		private Serializer<String>  labelField;
		private Serializer<Timestamp>  modeField;
	}  

}
