package app.dto;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Data transfer object to comunicate with Android services.
 * Use the its built in fields implementations if possible.
 */
public class Dto {

	/**
	 * Set once any field takes a generated key; after that every request or response read or write
	 * throws, because generated keys depend on registration order and need not match on the other
	 * side.
	 */
	private boolean autoKeysUsed = false;

	/**
	 * Keys are the bundle keys, xml attribute names and xml tag names alike, so each key may be
	 * registered only once.
	 */
	private HashMap<String, Field<?>> fields = new HashMap<String, Field<?>>();

	/**
	 * Restore member values from a bundle.
	 *
	 * @param  data
	 *         Bundle of values
	 */
	public void restoreFrom(Bundle data) {
		// A null bundle leaves every field and the restored flag untouched.
		if (data == null) return;
		restored = true;
		// Fields whose key is absent from the bundle keep their current or default value.
		for (Field<?> f: fields.values()) f.readFrom(data);
	}

	/**
	 * Starts at the current field count and counts up until the key is free; for example with
	 * three fields, "v3" is tried first, then "v4" if taken.
	 */
	private String nextKey() {
		int n = fields.size();
		autoKeysUsed = true;
		String result = "v";
		while (fields.containsKey(result = "v" + n)) n++;
		return result;
	}

	public Bundle toBundle() {
		Bundle dest = new Bundle();
		for (Field<?> f: fields.values()) f.writeTo(dest);
		return dest;
	}

	/**
	 * Called before each request or response exchange to refuse Dtos whose keys were generated.
	 */
	private void checkKeysAllocated() {
		if (autoKeysUsed) throw new InvalidParameterException("autoKeys");
	}

	/**
	 * Writes to an intent as extra.
	 *
	 * @param  dest
	 *         intent writen to
	 *
	 * @param  name
	 *         name of the extra
	 */
	private void writeTo(Intent dest, String name) {
		if (dest != null) dest.putExtra(name, toBundle());
	}

	/**
	 * Writes to a bundle as sub bundle.
	 *
	 * @param  dest
	 *         bundle writen to
	 *
	 * @param  name
	 *         name of the sub bundle
	 */
	private void writeTo(Bundle dest, String name) {
		if (dest != null) dest.putBundle(name, toBundle());
	}

	/**
	 * Restore member values from a request bundle.
	 *
	 * @param  data
	 *         Bundle of values
	 */
	public void readRequest(Bundle data) {
		checkKeysAllocated();
		if (data == null)
			return;
		else
			restoreFrom(data.getBundle("PluginRequest"));
	}

	/**
	 * Restore member values from a request intent.
	 *
	 * @param  data
	 *         intent of values
	 */
	public void readRequest(Intent data) {
		checkKeysAllocated();
		if (data == null)
			return;
		else
			restoreFrom(data.getBundleExtra("PluginRequest"));
	}

	/**
	 * Restore member values from a response intent.
	 *
	 * @param  data
	 *         intent of values
	 */
	public void readResponse(Intent data) {
		checkKeysAllocated();
		if (data == null)
			return;
		else
			restoreFrom(data.getBundleExtra("PluginResponse"));
	}

	/**
	 * Write response values into an intent.
	 *
	 * @param  data
	 *         intent
	 *
	 */
	public void writeResponse(Intent data) {
		checkKeysAllocated();
		writeTo(data, "PluginResponse");
	}

	/**
	 * Write request values into an intent.
	 *
	 * @param  data
	 *         intent
	 *
	 */
	public void writeRequest(Intent data) {
		checkKeysAllocated();
		writeTo(data, "PluginRequest");
	}

	/**
	 * Write response values into a bundle.
	 *
	 * @param  response
	 *         bundle
	 *
	 */
	public void writeResponse(Bundle response) {
		checkKeysAllocated();
		writeTo(response, "PluginResponse");
	}

	/**
	 * Writes this Dto as sub bundle "Saved".
	 *
	 * @param  parentData
	 *         Bundle 
	 */
	public void saveState(Bundle parentData) {
		// Saved state skips the generated key check, since it is read back by the same class in
		// the same order.
		writeTo(parentData, "Saved");
	}

	/**
	 * Restore member values.
	 *
	 * @param  parentData
	 *         Bundle which contains the values
	 */
	public void restoreState(Bundle parentData) {
		if (parentData == null) return;
		restoreFrom(parentData.getBundle("Saved"));
	}

	/**
	 * Identifies the set of extras received with the intent.
	 */
	public boolean restored = false;

	/**
	 * Writes all saved fields into the xml serialzer. 
	 *
	 * @param xml
	 *        target of the values
	 *
	 * @throws IOException
	 */
	public void writeXml(XmlSerializer xml) throws IOException {
		// Required fields go first because they become attributes of the enclosing tag, and
		// attributes must be written before any child tag is started.
		boolean secondRun = false;
		for (Field<?> f: fields.values())
			if (f.required)
				f.writeXml(xml);
			else
				secondRun = true;
		if (secondRun)
			for (Field<?> f: fields.values()) 
				if (!f.required)
					f.writeXml(xml);
	}

	/**
	 * Writes all saved fields into a file. 
	 *
	 * @param dest
	 *
	 * @throws IOException
	 */
	public void writeXml(File dest) throws IOException {
		// A null file writes nothing; an existing file is overwritten.
		if (dest == null) return;
		XmlSerializer serializer = Xml.newSerializer();
		OutputStream s = new FileOutputStream(dest);
		try {
			serializer.setOutput(s, "UTF-8");
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, "DTO");
			writeXml(serializer);
			serializer.endTag(null, "DTO");
			serializer.endDocument();
			serializer.flush();
		} finally {
			// The stream is closed even when serialization fails, which can leave a partly written
			// file.
			s.close();
		}
	}

	/**
	 * Expects the parser on the start tag of this Dto; consumes up to its matching end tag.
	 * Attributes feed required fields, child tags feed the others, and unknown names are ignored.
	 */
	final void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
		Field<?> f;
		restored = true;
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			f = fields.get(parser.getAttributeName(i));
			if (f != null && f.required)
				f.parseFrom(parser.getAttributeValue(i));
		}
		
		// A child tag handled by no field is skipped whole, including any tags inside it.
		for (int tag = parser.next(); tag != XmlPullParser.END_TAG; tag = parser.next())
			if (tag == XmlPullParser.START_TAG) {
				f = fields.get(parser.getName());
				if (f != null && !f.required)
					f.readFrom(parser);
				else
					skipTag(parser);
			}
	}

	/**
	 * Expects the parser on a start tag; consumes up to its matching end tag.
	 */
	private static void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		for (int depth = 1; depth > 0; ) {
			int tag = parser.next();
			if (tag == XmlPullParser.START_TAG) depth++;
			else if (tag == XmlPullParser.END_TAG) depth--;
		}
	}

	/**
	 * Reads all field values from a xml if such field
	 * values were saved.
	 *
	 * @param source
	 *        Xml
	 */
	public void readXml(File source) {
		// Any failure, including a missing file or malformed xml, is logged and swallowed, leaving
		// fields read so far in place.
		FileInputStream aStream = null;
		try {
			aStream = new FileInputStream(source);
			InputStreamReader reader = new InputStreamReader(aStream);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);

			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);

			// The root tag and each tag below it that the nested readXml does not consume are read
			// as a Dto of this class.
			for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
					case XmlPullParser.END_DOCUMENT:
					default:
						break;
					case XmlPullParser.START_TAG:
						readXml(parser);
						break;
				}			
		} catch (Throwable error) {
			Log.e("dto", "readXml", error);
		} finally {
			if (aStream != null) try {
				aStream.close();
			} catch (IOException error) {
				Log.e("dto", "readXml", error);				
			}
		}
	}

	/**
	 * Typesafe access and management (for example Serialzation)
	 * of a Dto member variable.
	 *
	 * @param <T> base type of the value
	 */
	public abstract class Field<T> {
		
		/**
		 * Registers itself in the enclosing Dto as a side effect, so fields must be built inside
		 * the Dto, usually as member initializers.
		 */
		protected Field(String key, T defaultValue, boolean required) {

			// Throws on a null or empty key or on a key already registered in the same Dto.
			if (key == null || key.length()<1) throw new InvalidParameterException("key");
			if (fields.containsKey(key)) throw new InvalidParameterException("key doppelt");

			this.key = key;
			fields.put(this.key, this);

			this.defaultValue = defaultValue;
			this.required = required;
		}  

		/**
		 * Required fields are serialized as xml attributes, the others as sub tags.
		 */
		final boolean required;
		
		/**
		 *  Initialize field and use an internal key set by the system.
		 *
		 *  @param defaultValue
		 *         value used if the field is not supplied with a value explicitly
		 */
		protected Field(T defaultValue, boolean required) {
			// The generated key marks the Dto as using generated keys, which blocks request and
			// response transfer.
			this.key = nextKey();
			fields.put(this.key, this);

			this.defaultValue = defaultValue;
			this.required = required;
		}  

		/**
		 * A null value, even as the default, writes nothing.
		 */
		void writeXml(XmlSerializer xml) throws IOException {
			T x = get();
			if (x != null) writeXml(xml, x);
		}
		
		/**
		 * Stays true until a value is set or read, so get returns the default even though value is
		 * null.
		 */
		private boolean usingDefault = true;

		/**
		 * Serialization key.
		 */
		public final String key;

		/**
		 * Value used if the field is not explicitly set by a value.
		 */
		public final T defaultValue;

		/**
		 * Loads the value from a bundle if the key is present.
		 *
		 * @param  source
		 *         Bundle containing the values
		 *
		 */
		final void readFrom(Bundle source) {
			// Expects a non null bundle.
			if (!source.containsKey(key)) return;
			this.value = readBundle(source);
			usingDefault = false;
		}

		abstract T readBundle(Bundle source);

		/**
		 * Loads the value from a string.
		 *
		 * @param  source
		 *         String value, may be null
		 *
		 */
		final void parseFrom(String source) {
			// A null result still counts as set, so get returns null rather than the default
			// afterwards.
			this.value = parse(source);
			usingDefault = false;
		}

		/**
		 * Fields that do not override this read every attribute as null.
		 */
		T parse(String input) {return null;}

		final void readFrom(XmlPullParser parser) {
			this.value = readXml(parser);
			usingDefault = false;
		}
		
		protected T readXml(XmlPullParser parser) {
			return null;
		}
		
		/**
		 * Writes a non empty value to the bundle.
		 *
		 * @param  dest
		 *         Bundle containing the values
		 */
		void writeTo(Bundle dest) {
			// Null values are left out of the bundle, so the reader keeps its default.
			T x = get();
			if (x != null) writeBundle(dest, x);
		}

		abstract void writeBundle(Bundle dest, T value);
		
		protected T value;

		/**
		 * Returns value. 
		 *
		 * @return  the value or default value if not set.
		 */
		public T get() {
			return usingDefault
					? defaultValue
					: value;
		}

		/**
		 * Sets the value.
		 * @param value
		 */
		public void set(T value) {
			this.value = value;
			usingDefault = false;
		}

		void writeXml(XmlSerializer xml, T value) throws IOException {
			// Uses toString, which fits numbers and booleans but not arrays.
			xml.attribute(null, key, value.toString());
		}

	}

	/**
	 * Typesafe access and management (for example Serialzation)
	 * of a Dto member variable.
	 */
	public class StringField extends Field<String> {

		/**
		 *  Initialize from an string value and register it.
		 *
		 *  @param key 
		 *  @param value
		 */
		public StringField(String key, String value) {
			super(key, value, true);
		}

		/**
		 *  Initialize without default value and register it.
		 *
		 *  @param key 
		 */
		public StringField(String key) {
			this(key, null);
		}

		/**
		 *  Initialize field and use an internal key set by the system.
		 *
		 */
		public StringField() {
			super(null, true);
		}

		@Override
		void writeBundle(Bundle dest, String text) {
			dest.putString(key, text);
		}

		@Override
		String readBundle(Bundle source) {
			return source.getString(key);
		}
		
		@Override
		String parse(String x) {
			// The value returned by normalize is discarded, so the unchanged input is stored.
			normalize(x);
			return x;
		}
		
		/**
		 * Hook called with each parsed value.
		 * 
		 * @param x
		 * @return the given value
		 */
		String normalize(String x) {return x;}	
		
		@Override
		void writeXml(XmlSerializer xml, String value) throws IOException {
			xml.attribute(null, key, value); 
		}

	}

	/**
	 * Typesafe access and management (for example Serialzation)
	 * of a Dto member variable.
	 */
	public class LongField extends Field<Long> {

		/**
		 *  Initialize and register it.
		 *
		 * @param  key
		 *         serialzation key
	   *  @param defaultValue
	   *         value used if the field is not supplied with a value explicitly
		 */
		public LongField(String key, long defaultValue) {
			super(key, defaultValue, true);
		}

		@Override
		void writeBundle(Bundle dest, Long value) {
			dest.putLong(key, value);
		}

		@Override
		Long readBundle(Bundle source) {
			// Only called when the key is present, so the 0 fallback of getLong does not hide a
			// missing key.
			return source.getLong(key);
		}

		@Override
		Long parse(String value) {
			return value == null
					? null
					: Long.parseLong(value);
		}

	}

	/**
	 * Typesafe access and management (for example Serialzation)
	 * of a Dto member variable.
	 */
	public class IntField extends Field<Integer> {

		/**
		 *  Initialize and register it.
		 *
		 * @param  key
		 *         serialzation key
	   *  @param defaultValue
	   *         value used if the field is not supplied with a value explicitly
		 */
		public IntField(String key, int defaultValue) {
			super(key, defaultValue, true);
		}

		/**
		 *  Initialize field and use an internal key set by the system.
		 *  
		 *  @param defaultValue
		 *         value used if the field is not supplied with a value explicitly
		 */
		public IntField(int defaultValue)	{
			super(defaultValue, true);
		}

		@Override
		void writeBundle(Bundle dest, Integer value) {
			dest.putInt(key, value);
		}

		@Override
		Integer readBundle(Bundle source) {
			return source.getInt(key);
		}

		@Override
		Integer parse(String value) {
			return value == null
					? null
					: Integer.parseInt(value);
		}
	}

	/**
	 * Typesafe access and management (for example Serialzation)
	 * of a Dto member variable.
	 */
	public class BooleanField extends Field<Boolean> {

	/**
	 * 
	 * @param key
	 *		Serialization key
	 *
	 * @param defaultValue
	 *      Value used if the field is not supplied with a value explicitly
	 */
	public BooleanField(String key, boolean defaultValue) {
		super(key, defaultValue, true);
	}
		
		@Override
		void writeBundle(Bundle dest, Boolean value) {
			dest.putBoolean(key, value);
		}

		@Override
		Boolean readBundle(Bundle source) {
			return source.getBoolean(key);
		}

		@Override
		Boolean parse(String value) {
			return value == null
					? null
					: Boolean.parseBoolean(value);
		}

	}

	/**
	 * Typesafe access and management (for example Serialzation)
	 * of a Dto member variable.
	 */
	public class ByteArrayField extends Field<byte[]> {

		/**
		 * Initialize field
		 * 
		 * @param key
		 *        Serialization key of the field.
		 *
		 * @param defaultValue
		 *        Value used if the field is not supplied with a value explicitly.
		 */
		public ByteArrayField(String key, byte[] defaultValue) {
			super(key, defaultValue, true);
		}

		@Override
		void writeBundle(Bundle dest, byte[] value) {
			dest.putByteArray(key, value);
		}

		@Override
		byte[] readBundle(Bundle source) {
			return source.getByteArray(key);
		}

		@Override
		void writeXml(XmlSerializer xml, byte[] value) throws IOException {
			if (value == null)
				return;
			else
				xml.attribute(null, key, Base64.encodeToString(value, Base64.NO_WRAP));
		}

		@Override
		byte[] parse(String value) {
			if (value == null)
				return null;
			else
				return Base64.decode(value, Base64.NO_WRAP);
		}

	}

	/**
	 * Typesafe access and management (for example Serialzation)
	 * of a Dto member variable.
	 */
	public class StringArrayField extends Field<String[]> {

		/**
		 *  Initialize array field.
		 *  Use its interface to access and the super class interface for saving.
		 *
		 * @param  key
		 *         key of field for the serialzation
	   *  @param defaultValue
	   *         value used if the field is not supplied with a value explicitly
		 */
		public StringArrayField(String key, String[] defaultValue) {
			super(key, defaultValue, false);
		}

		@Override
		void writeBundle(Bundle dest, String[] value) {
			dest.putStringArray(key, value);
		}

		@Override
		String[] readBundle(Bundle source) {
			return source.getStringArray(key);
		}

		@Override
		void writeXml(XmlSerializer xml, String[] value) throws IOException {
			xml.startTag(null, key);	

			// A null array writes an empty tag.
			int count = value == null ? -1 : value.length;
			for (int i = 0; i < count; i++) {
				xml.startTag(null, "item");
				// Null entries are written as items without a value attribute and read back as
				// null.
				if (value[i] != null) xml.attribute(null, "value", value[i]);
				xml.endTag(null, "item");		
			}

			xml.endTag(null, key);	
		}

		@Override
		@SneakyThrows
		protected String[] readXml(XmlPullParser parser) {
			ArrayList<String> dest = new ArrayList<String>();

			// Each item tag is consumed up to its own end tag; the loop stops at this field's end
			// tag.
			for (int tag = parser.next(); tag != XmlPullParser.END_TAG; tag = parser.next()) {
				if (tag == XmlPullParser.START_TAG) {
					dest.add(parser.getAttributeValue(null, "value"));
					skipTag(parser);
				}
			}
			
			String[] x = new String[dest.size()];
			for (int i = 0; i < x.length; i++) x[i] = dest.get(i);
			return x;
		}

	}

	/**
	 * Typesafe access and management (for example Serialzation)
	 * of a Dto member variable.
	 */
	public class ListField<D extends Dto> extends Field<ArrayList<D>> {
		private Factory<D> factory;

		public ListField(String key, Factory<D> factory) {
			this(key, new ArrayList<D>(), factory);
		}

		public ListField(String key, ArrayList<D> initialValue, Factory<D> factory) {
			super(key, initialValue, false);
			this.factory = factory;
		}

		@Override
		void writeBundle(Bundle dest, ArrayList<D> value) {
			Bundle b = new Bundle();
			// The size is stored apart from the items so null entries keep their positions; for
			// example three items with the middle one null store size 3 and only item0 and item2.
			b.putInt("size", value.size());
			for (int i = 0; i < value.size(); i++) {
				D item = value.get(i);
				if (item != null) b.putBundle("item" + i, item.toBundle());
			}
			dest.putBundle(key, b);
		}

		@Override
		ArrayList<D> readBundle(Bundle source) {
			Bundle b = source.getBundle(key);
			if (b == null) return null;

			int size = b.getInt("size", 0);
			ArrayList<D> dest = new ArrayList<D>();
			Bundle itemBundle; 
			D item;
			for (int i = 0; i < size; i++) {
				itemBundle = b.getBundle("item" + i);
				if (itemBundle == null)
					dest.add(null);
				else {
					// A null from the factory is kept as a null entry.
					item = factory.create();
					dest.add(item);
					if (item != null) item.restoreFrom(itemBundle);
				}
			}
			return dest;
		}

		@Override
		void writeXml(XmlSerializer xml, ArrayList<D> value) throws IOException {
			// The null case returns before the tag is written, so the -1 count below is never
			// reached.
			if (value == null) return;
			
			xml.startTag(null, key);	

			int count = value == null ? -1 : value.size();
			D item; 
			for (int i = 0; i < count; i++) {
				xml.startTag(null, "item");
				item = value.get(i);
				if (item != null) item.writeXml(xml);
				xml.endTag(null, "item");		
			}

			xml.endTag(null, key);	
		}

		@Override
		@SneakyThrows
		protected ArrayList<D> readXml(XmlPullParser parser) {
			ArrayList<D> dest = new ArrayList<D>();
			
			// Each child tag is read as one item; the nested readXml consumes that item's end tag.
			for (int tag = parser.next(); tag != XmlPullParser.END_TAG; tag = parser.next())
				if (tag == XmlPullParser.START_TAG) {
					D item = factory.create();
					if (item != null) item.readXml(parser);
					dest.add(item);
				}
			
			return dest;
		}

	}

	public interface Factory<D extends Dto> {
		D create();
	}

}
