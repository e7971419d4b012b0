/*
 * Builds, in a static initializer, a fixed table of serializers for primitives, their wrappers,
 * primitive and object arrays, strings, UUIDs, calendars and a range of other types, each tied to
 * a negative short key. Every Handler takes the next key (-1, -2, ...) as it is constructed and
 * appends itself to a shared list, so a key depends only on construction order, and writeAll later
 * registers each handler's serializer with a Session under that key. Class and boxed handlers give
 * one shared serializer to every session, factory handlers build a fresh one per session and bind
 * it to that session, and conditional handlers pick one of two serializers by whether the session
 * uses references. The list and array serializers write a serializer key ahead of values so that
 * read can find the matching serializer again through the session.
 */
package app.hydrate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

class HydratorRegistry {

	/**
	 * Next key to hand out; it starts at -1 and only goes down, so every key issued here is
	 * negative and 0 is never a handler key, which lets the list and array readers use 0 as the
	 * null marker.
	 */
	private static short nextKey = -1;
	/**
	 * Each constructed Handler appends itself here in construction order, and writeAll walks it in
	 * that order. This field and nextKey have initializers and sit above the static block so they
	 * are set before the block constructs handlers; placed below it, their initializers would run
	 * afterwards and reset them.
	 */
	private static ArrayList<Handler> handlers = new ArrayList<>();

	/**
	 * Only its key set is read here, by BoxedHandler, to tell a primitive class from a wrapper
	 * class.
	 */
	private static HashMap<Class<?>, Class<?>> classToWrapper;
	private static ArrayList<Class<?>> primitiveClasses;

	static {

		// ----------------- primitive
		primitiveClasses = new ArrayList<>();
		primitiveClasses.add(boolean.class);
		primitiveClasses.add(byte.class);
		primitiveClasses.add(char.class);
		primitiveClasses.add(short.class);
		primitiveClasses.add(int.class);
		primitiveClasses.add(long.class);
		primitiveClasses.add(float.class);
		primitiveClasses.add(double.class);

		classToWrapper = new HashMap<>();
		classToWrapper.put(boolean.class, Boolean.class);
		classToWrapper.put(byte.class, Byte.class);
		classToWrapper.put(char.class, Character.class);
		classToWrapper.put(short.class, Short.class);
		classToWrapper.put(int.class, Integer.class);
		classToWrapper.put(long.class, Long.class);
		classToWrapper.put(float.class, Float.class);
		classToWrapper.put(double.class, Double.class);

		// Two separate instances, because each BoxedHandler sets key, type and mode on the
		// serializer it is given; with one shared instance the wrapper registration would act on
		// the same objects as the primitive one.
		PrimitiveHydrators primitives = new PrimitiveHydrators();
		PrimitiveHydrators wrappers = new PrimitiveHydrators();
		// Primitive and wrapper handlers alternate, so primitive types get the odd keys -1 to -15
		// and wrappers the even keys -2 to -16 (boolean -1, Boolean -2, ..., double -15, Double
		// -16), the pairing normalizeKey relies on.
		new BoxedHandler(boolean.class, primitives.booleanHydrator);
		new BoxedHandler(Boolean.class, wrappers.booleanHydrator);
		new BoxedHandler(byte.class, primitives.byteHydrator);
		new BoxedHandler(Byte.class, wrappers.byteHydrator);
		new BoxedHandler(char.class, primitives.charHydrator);
		new BoxedHandler(Character.class, wrappers.charHydrator);
		new BoxedHandler(short.class, primitives.shortHydrator);
		new BoxedHandler(Short.class, wrappers.shortHydrator);
		new BoxedHandler(int.class, primitives.intHydrator);
		new BoxedHandler(Integer.class, wrappers.intHydrator);
		new BoxedHandler(long.class, primitives.longHydrator);
		new BoxedHandler(Long.class, wrappers.longHydrator);
		new BoxedHandler(float.class, primitives.floatHydrator);
		new BoxedHandler(Float.class, wrappers.floatHydrator);
		new BoxedHandler(double.class, primitives.doubleHydrator);
		new BoxedHandler(Double.class, wrappers.doubleHydrator);
		// keys without a hydrator
		new NoopHandler();
		// With the one above, these take keys -17 and -18 and register nothing in writeAll, so
		// boolean[] gets key -19 and every later key keeps its value.
		new NoopHandler();

		// These shortcuts point at the primitive-keyed serializers (short -7, int -9, long -11),
		// not the wrapper ones.
		intHydrator = primitives.intHydrator;
		longHydrator = primitives.longHydrator;
		shortHydrator = primitives.shortHydrator;

		// --------------------- array

		new ClassHandler(boolean[].class, new Serializer<boolean[]>() {

			// Bytes needed for count bits, rounded up: 10 bits give 1 + 1 = 2 bytes, 16 bits
			// exactly 2.
			private int byteCount(int count) {
				int bytes = count / 8;
				if (count % 8 > 0) {
					bytes++;
				}
				return bytes;
			}

			// Writes the length, then the flags packed eight to a byte, element i in bit i % 8 of
			// byte i / 8, lowest bit first. For {true, false, true} that is length 3 and one byte
			// 0b101 = 5.
			@Override
			public void write(ObjectWriter output, boolean[] array) {
				// Null is handled by writeNull alone; on the read side only a negative length
				// yields null.
				if (output.writeNull(array)) {
					return;
				}
				final int length = array.length;
				output.writeInt(length);
				final byte[] buffer = new byte[byteCount(length)];
				int bitMask = 0;
				int offset = 0;
				for (int i = 0; i < length; i++) {
					if (array[i]) {
						buffer[offset] |= 1 << bitMask;
					}
					bitMask++;
					if (bitMask >= 8) {
						bitMask = 0;
						offset++;
					}
				}
				output.writeBytes(buffer);
			}

			// Reverses write: reads the length, then the packed bytes, and takes bit i % 8 of byte
			// i / 8 for element i; a length of 0 gives an empty array.
			@Override
			protected boolean[] read(Input input) {
				final int length = input.readInt();
				if (length < 0) {
					return null;
				}
				final byte[] buffer = input.readBytes();
				final boolean[] result = new boolean[length];
				int bitMask = 0;
				int offset = 0;
				for (int i = 0; i < length; i++) {
					result[i] = (buffer[offset] & (1 << bitMask)) != 0;
					bitMask++;
					if (bitMask >= 8) {
						bitMask = 0;
						offset++;
					}
				}
				return result;
			}

			@Override
			protected void readInto(Input stream, boolean[] existing) {
			}
		});

		new ClassHandler(byte[].class, new Serializer<byte[]>() {

			// The array goes through writeBytes and readBytes as it is, without writeNull, so null
			// handling for this type rests on those two calls.
			@Override
			public void write(ObjectWriter output, byte[] data) {
				output.writeBytes(data);
			}

			@Override
			protected byte[] read(Input input) {
				return input.readBytes();
			}

			@Override
			protected void readInto(Input stream, byte[] existing) {
			}

		});

		new ClassHandler(char[].class, new Serializer<char[]>() {

			// A null array is passed on as a null string, and read returns null whenever
			// decodeString yields null.
			@Override
			public void write(ObjectWriter output, char[] data) {
				output.writeBytes(Primitives.encodeString(data == null ? null : new String(data)));
			}

			@Override
			protected char[] read(Input input) {
				final String s = Primitives.decodeString(input.readBytes());
				return s == null ? null : s.toCharArray();
			}

			@Override
			protected void readInto(Input stream, char[] existing) {
			}

		});

		// Layout for this and the int, long, float and double arrays below: null is handled by
		// writeNull, otherwise the length as an int and then one value per element; read returns
		// null for a negative length and an empty array for 0.
		new ClassHandler(short[].class, new Serializer<short[]>() {

			@Override
			public void write(ObjectWriter output, short[] data) {
				if (output.writeNull(data)) {
					return;
				}
				output.writeInt(data.length);
				for (short element : data) {
					output.writeShort(Primitives.encodeShort(element));
				}
			}

			@Override
			protected short[] read(Input input) {
				final int length = input.readInt();
				if (length < 0) {
					return null;
				}
				final short[] result = new short[length];
				for (int i = 0; i < length; i++) {
					result[i] = input.readShort();
				}
				return result;
			}

			@Override
			protected void readInto(Input stream, short[] existing) {
			}

		});

		new ClassHandler(int[].class, new Serializer<int[]>() {

			@Override
			public void write(ObjectWriter output, int[] data) {
				if (output.writeNull(data)) {
					return;
				}
				output.writeInt(data.length);
				for (int element : data) {
					output.writeInt(Primitives.encodeInt(element));
				}
			}

			@Override
			protected int[] read(Input input) {
				final int length = input.readInt();
				if (length < 0) {
					return null;
				}
				final int[] result = new int[length];
				for (int i = 0; i < length; i++) {
					result[i] = input.readInt();
				}
				return result;
			}

			@Override
			protected void readInto(Input stream, int[] existing) {
			}

		});

		new ClassHandler(long[].class, new Serializer<long[]>() {

			@Override
			public void write(ObjectWriter output, long[] data) {
				if (output.writeNull(data)) {
					return;
				}
				output.writeInt(data.length);
				for (long element : data) {
					output.writeLong(Primitives.encodeLong(element));
				}
			}

			@Override
			protected long[] read(Input input) {
				final int length = input.readInt();
				if (length < 0) {
					return null;
				}
				final long[] result = new long[length];
				for (int i = 0; i < length; i++) {
					result[i] = input.readLong();
				}
				return result;
			}

			@Override
			protected void readInto(Input stream, long[] existing) {
			}

		});

		new ClassHandler(float[].class, new Serializer<float[]>() {

			@Override
			public void write(ObjectWriter output, float[] data) {
				if (output.writeNull(data)) {
					return;
				}
				output.writeInt(data.length);
				for (float element : data) {
					// Each float travels as the int that encodeFloat gives; the double array below
					// uses the long from encodeDouble.
					output.writeInt(Primitives.encodeFloat(element));
				}
			}

			@Override
			protected float[] read(Input input) {
				final int length = input.readInt();
				if (length < 0) {
					return null;
				}
				final float[] result = new float[length];
				for (int i = 0; i < length; i++) {
					result[i] = input.readFloat();
				}
				return result;
			}

			@Override
			protected void readInto(Input stream, float[] existing) {
			}

		});

		new ClassHandler(double[].class, new Serializer<double[]>() {

			@Override
			public void write(ObjectWriter output, double[] data) {
				if (output.writeNull(data)) {
					return;
				}
				output.writeInt(data.length);
				for (double element : data) {
					output.writeLong(Primitives.encodeDouble(element));
				}
			}

			@Override
			protected double[] read(Input input) {
				final int length = input.readInt();
				if (length < 0) {
					return null;
				}
				final double[] result = new double[length];
				for (int i = 0; i < length; i++) {
					result[i] = input.readDouble();
				}
				return result;
			}

			@Override
			protected void readInto(Input stream, double[] existing) {
			}

		});

		// Called here so the two array factories take keys -27 and -28; moving the call shifts
		// them and every default key after them.
		registerObjectArrays();
		
		// Registrieren der Standardhydratoren
		registerDefaults();
	}
	
	/**
	 * Both are factories, so each session gets its own array serializer, and the new instance is
	 * also stored in a field of that session.
	 */
	private static void registerObjectArrays() {
		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return session.typedArrayHydrator = new TypedArrayHydrator();
			}
		};
		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return session.objectArrayHydrator = new ObjectArrayHydrator();
			}
		};
	}

	/**
	 * Registers the remaining handlers in a fixed order, from String at key -29 to UuidMap at key
	 * -56; keys are written into the output, so inserting a handler anywhere but the end renumbers
	 * every handler after it.
	 */
	private static void registerDefaults() {

		new ClassHandler(String.class, new Serializer<String>() {

			@Override
			public void write(ObjectWriter output, String data) {
				output.writeString(data);
			}

			@Override
			protected String read(Input input) {
				return input.readString();
			}

			@Override
			protected void readInto(Input stream, String existing) {
			}

		});

		// -------------------- uuid

		uuidHydrator = new Serializer<UUID>() {

			// Writes the least significant half first, then the most; read takes them in that
			// order and passes them to the UUID constructor as (most, least). A null UUID is
			// written as two zero longs and comes back as a UUID with both halves zero, not as
			// null.
			@Override
			public void write(ObjectWriter output, UUID data) {
				if (data == null) {
					output.writeLong(0);
					output.writeLong(0);
				} else {
					long lo = data.getLeastSignificantBits();
					long hi = data.getMostSignificantBits();
					output.writeLong(lo);
					output.writeLong(hi);
				}
			}

			@Override
			protected UUID read(Input input) {
				final long lo = input.readLong();
				final long hi = input.readLong();
				return new UUID(hi, lo);
			}

			@Override
			protected void readInto(Input stream, UUID existing) {
			}

		};

		new ClassHandler(UUID.class, uuidHydrator);

		// ----------------------- Calendar

		new ClassHandler(Calendar.class, new Serializer<Calendar>() {

			// Only the instant in milliseconds is kept and null is written as 0. read builds the
			// result with Calendar.getInstance, so it carries the reading side's default time zone
			// and locale, and a written null comes back as a calendar at epoch time 0.
			@Override
			public void write(ObjectWriter output, Calendar data) {
				output.writeLong(data == null ? 0 : data.getTimeInMillis());
			}

			@Override
			protected Calendar read(Input input) {
				long time = input.readLong();
				final Calendar result = Calendar.getInstance();
				result.setTimeInMillis(time);
				return result;
			}

			@Override
			protected void readInto(Input stream, Calendar existing) {
			}

		});

		// --------------------- collections

		new FactoryHandler() {
			// A factory rather than a ClassHandler, because ArrayListHydrator finds element
			// serializers through its session field, which in this class only FactoryHandler.apply
			// sets.
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new ArrayListHydrator();
			}
		};

		// Both variants share key -33, kept on WrappedList; writeAll registers the reference
		// variant for sessions that use references and the entry variant otherwise.
		WrappedList.hydratorKey = new ConditionalHydrator(new WrappedList.WrappedListSerializer(ObjectDomain.entryHydrator), new WrappedList.WrappedListSerializer(ObjectDomain.refHydrator)).key;
		
		// Sets key -34 on ObjectDomain's entryHydrator and refHydrator themselves, shared objects
		// rather than new wrappers as on the lines around it.
		new ConditionalHydrator(ObjectDomain.entryHydrator, ObjectDomain.refHydrator);
		
		// Same scheme as WrappedList, under key -35.
		SegmentList.hydratorKey = new ConditionalHydrator(new SegmentList.SegmentListSerializer(ObjectDomain.entryHydrator), new SegmentList.SegmentListSerializer(ObjectDomain.refHydrator)).key;
		
		new ClassHandler(BaseStream.class, BaseStream.streamHydrator);
		
		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new TypedList.ListHydrator();
			}
		};
		
		new ClassHandler(PrimitiveTypes.class, PrimitiveTypes.codec);
		new ClassHandler(PrimitiveTypes.ByteCodec.class, PrimitiveTypes.ByteCodec.instance);
		new ClassHandler(PrimitiveTypes.IntCodec.class, PrimitiveTypes.IntCodec.instance);
		new ClassHandler(PrimitiveTypes.CharCodec.class, PrimitiveTypes.CharCodec.instance);
		
		new ClassHandler(ClassIndex.class, ClassIndex.indexCodec);
		new ClassHandler(ClassIndex.ClassIndexEntry.class, ClassIndex.entryCodec);
		new ClassHandler(Token.class, Token.instance);
		
		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new StringCodecs.StringCodec();
			}
		};

		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new HydratedList.HydratedListSerializer();
			}
		};

		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new ModelCodecs.ModelCodec();
			}
		};
		
		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new LazyStream.LazyStreamSerializer();
			}
		};
		
		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new CachedStream.CachedStreamSerializer();
			}
		};
		
		new ClassHandler(ByteArrayValue.class, ByteArrayValue.SERIALIZER);
		
		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new ReflectCodecs.FieldCodec();
			}
		};
		
		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new ReflectCodecs.MethodCodec();
			}
		};

		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new ReflectCodecs.ConstructorCodec();
			}
		};

		// This serializer also gets the session through its constructor, besides the session field
		// that apply sets after it returns.
		new FactoryHandler() {
			@Override
			public Serializer<?> createHydrator(Session session) {
				return new ProxyCodecs.ProxyCodec(session);
			}
		};
		
		new ClassHandler(Timestamp.class, new Timestamp.TimestampCodec());

		new ClassHandler(UuidMap.class, UuidMap.mapCodec);
		
	} 

	/**
	 * Post-decrement: returns the current value and moves the counter one down, so the first
	 * handler gets -1, the second -2.
	 */
	private static short nextKey() {
		return nextKey--;
	}

	/**
	 * Registers each handler's serializer with the session in key order -1, -2, ...; noop handlers
	 * add nothing. Factory handlers make new serializers on every call, while the other handlers
	 * register the same instances for every session.
	 */
	static void writeAll(Session session) {
		for (Handler handler : handlers) {
			handler.apply(session);
		}
	}

	/**
	 * Maps a wrapper key to its primitive's key: a negative even key from -2 to -16 becomes key +
	 * 1, so -10 (Integer) gives -9 (int) and -2 (Boolean) gives -1 (boolean). Odd keys, keys below
	 * -16, 0 and positive keys come back unchanged.
	 */
	static short normalizeKey(short key) {
		final int local = key;
		return (short) (key < 0 && local >= -16 && (local % 2 == 0) ? local + 1 : local);
	}

	/**
	 * Null goes through writeNull, otherwise the count followed by each element via the given
	 * serializer's write; readList needs the same serializer to read it back.
	 */
	static void writeList(ObjectWriter output, List<ObjectDomain.Ref<BaseStream>> streams, Serializer<ObjectDomain.Ref<BaseStream>> serializer) {
		if (output.writeNull(streams)) {
			return;
		}
		final int count = streams.size();
		output.writeInt(count);
		if (count < 1) {
			return;
		}
		for (ObjectDomain.Ref<BaseStream> stream : streams) {
			serializer.write(output, stream);
		}
	}

	/**
	 * Appends to the caller's list rather than building one; a count of 0 or below adds nothing
	 * and leaves the list as it was.
	 */
	static void readList(Input input, List<ObjectDomain.Ref<BaseStream>> streams, Serializer<ObjectDomain.Ref<BaseStream>> serializer) {
		int count = input.readInt();
		while (count-- > 0) {
			streams.add(serializer.read(input));
		}
	}
	
	/**
	 * Base of every registration. The key field initializer runs before any subclass constructor
	 * body, so subclasses can already use key in their constructors, and the handler is in
	 * handlers before the subclass constructor starts.
	 */
	private static class Handler {
		short key = nextKey();

		protected Handler() {
			handlers.add(this);
		}

		public void apply(Session session) {
		}
	}

	/**
	 * Takes a key and registers nothing, since apply stays the empty base version.
	 */
	private static class NoopHandler extends Handler {

		public NoopHandler() {

		}

	}

	/**
	 * Registers one shared serializer for a primitive or wrapper type; primitive classes get VALUE
	 * mode and wrapper classes REFERENCE, decided by classToWrapper's keys.
	 */
	private static class BoxedHandler extends Handler {

		private Serializer<?> hydrator;

		public BoxedHandler(Class<?> type, Serializer<?> hydrator) {
			this.hydrator = hydrator;
			hydrator.setKey(key);
			hydrator.setType(type);
			hydrator.setMode(classToWrapper.containsKey(type) ? ReferenceMode.VALUE : ReferenceMode.REFERENCE);
		}

		@Override
		public void apply(Session session) {
			session.register(hydrator, key);
		}
	}

	/**
	 * Builds a new serializer per session, then sets its key and session and registers it; because
	 * key and session are set only after createHydrator returns, createHydrator may rely on
	 * nothing but its argument.
	 */
	private abstract static class FactoryHandler extends Handler {

		public FactoryHandler() {
		}

		@Override
		public void apply(Session session) {
			Serializer<?> hydrator = createHydrator(session);
			hydrator.setKey(key);
			hydrator.session = session;
			session.register(hydrator, key);
		}

		public abstract Serializer<?> createHydrator(Session session);
	}

	/**
	 * Registers one serializer instance for a fixed type, shared by all sessions; a mode the
	 * serializer already has is kept, and only INVALID is turned into VALUE.
	 */
	private static class ClassHandler extends Handler {

		private Serializer<?> hydrator;

		public ClassHandler(Class<?> type, Serializer<?> hydrator) {
			this.hydrator = hydrator;
			hydrator.setKey(key);
			hydrator.setType(type);
			if (hydrator.getMode() == ReferenceMode.INVALID) {
				hydrator.setMode(ReferenceMode.VALUE);
			}
		}

		@Override
		public void apply(Session session) {
			session.register(hydrator, key);
		}

	}

	/**
	 * Holds two serializers under one key and registers only one per session, second when the
	 * session uses references and first otherwise. Neither gets a type or mode set here.
	 */
	private static class ConditionalHydrator extends Handler {
		public final Serializer<?> first;
		public final Serializer<?> second;

		public ConditionalHydrator(Serializer<?> first, Serializer<?> second) {
			this.first = first;
			this.second = second;

			first.setKey(key);
			second.setKey(key);
		}

		@Override
		public void apply(Session session) {
			session.register(session.usesReferences() ? second : first, key);
		}
	}

	/**
	 * Writes an ArrayList as its size followed, for each element, by either writeNullable's null
	 * marker or the element serializer's key and value, so elements of mixed classes can be read
	 * back.
	 */
	private static class ArrayListHydrator extends Serializer<ArrayList<Object>> {

		/**
		 * Equal to ArrayList.class; used as the type this serializer reports.
		 */
		private final static Class<?> listClass = new ArrayList<Object>().getClass();

		public ArrayListHydrator() {
			super.setMode(ReferenceMode.VALUE);
			super.setType(listClass);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void write(ObjectWriter output, ArrayList<Object> data) {
			if (output.writeNull(data)) {
				return;
			}
			final int size = data.size();
			output.writeInt(size);
			Class<?> lastClass = null;
			Serializer<Object> lastHydrator = null;
			for (Object o : data) {
				if (output.writeNullable(o)) {
					continue;
				}
				final Class<?> clazz = o.getClass();
				// The serializer is looked up only when the class differs from the last non-null
				// element's, so a run of same-class elements costs one lookup; a null in between
				// does not reset the cache.
				if (lastClass != clazz) {
					lastClass = clazz;
					lastHydrator = (Serializer) session.findSerializer(clazz);
					if (lastHydrator == null) {
						throw new HydratorException("kein Hydrator für Type " + clazz.getName());
					}
				}
				output.writeShort(lastHydrator.getKey());
				lastHydrator.writeValue(output, o);
			}
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected ArrayList<Object> read(Input input) {
			final int size = input.readInt();
			if (size < 0) {
				return null;
			}

			final ArrayList<Object> result = new ArrayList<Object>(size);
			if (size == 0) {
				return result;
			}
			Serializer<Object> lastHydrator = null;
			// Starts at 0, the null marker and never a handler key, so the first non-null element
			// always triggers a lookup.
			short lastKey = 0;

			for (int i = 0; i < size; i++) {
				final short key = input.readShort();
				Object element = null;
				if (key != 0) { // null
					if (key != lastKey) {
						lastKey = key;
						lastHydrator = (Serializer) session.lookup(key);
						if (lastHydrator == null) {
							throw new HydratorException("kein Hydrator mit Key " + key);
						}
					}
					element = lastHydrator.readValue(input);
				}
				result.add(element);
			}

			return result;
		}

		@Override
		protected void readInto(Input stream, ArrayList<Object> existing) {
		}
	}

	private static class PrimitiveHydrators {

		/**
		 * One byte per value, 1 or 0, and any nonzero byte reads back as true. Writing a null
		 * Boolean throws NullPointerException on unboxing, as does every other write in this
		 * class.
		 */
		public Serializer<Boolean> booleanHydrator = new Serializer<Boolean>() {

			@Override
			public void write(ObjectWriter output, Boolean data) {
				output.writeByte((byte) (data ? 1 : 0));
			}

			@Override
			protected Boolean read(Input input) {
				return input.readByte() != 0;
			}

			@Override
			protected void readInto(Input stream, Boolean existing) {
			}

		};

		public Serializer<Byte> byteHydrator = new Serializer<Byte>() {

			@Override
			public void write(ObjectWriter output, Byte data) {
				output.writeByte((byte) data);
			}

			@Override
			protected Byte read(Input input) {
				return input.readByte();
			}

			@Override
			protected void readInto(Input stream, Byte existing) {
			}

		};

		public Serializer<Character> charHydrator = new Serializer<Character>() {

			@Override
			public void write(ObjectWriter output, Character data) {
				// The cast to short and back keeps all 16 bits, so for example char 65535 travels
				// as short -1 and reads back as 65535.
				output.writeShort((short) (char) data);
			}

			@Override
			protected Character read(Input input) {
				return (char) input.readShort();
			}

			@Override
			protected void readInto(Input stream, Character existing) {
			}

		};

		public Serializer<Short> shortHydrator = new Serializer<Short>() {

			@Override
			public void write(ObjectWriter output, Short data) {
				output.writeShort((short) data);
			}

			@Override
			protected Short read(Input input) {
				return input.readShort();
			}

			@Override
			protected void readInto(Input stream, Short existing) {
			}

		};

		public Serializer<Integer> intHydrator = new Serializer<Integer>() {

			@Override
			public void write(ObjectWriter output, Integer data) {
				output.writeInt((int) data);
			}

			@Override
			protected Integer read(Input input) {
				return input.readInt();
			}

			@Override
			protected void readInto(Input stream, Integer existing) {
			}

		};

		public Serializer<Long> longHydrator = new Serializer<Long>() {

			@Override
			public void write(ObjectWriter output, Long data) {
				output.writeLong((long) data);
			}

			@Override
			protected Long read(Input input) {
				return input.readLong();
			}

			@Override
			protected void readInto(Input stream, Long existing) {
			}

		};

		public Serializer<Float> floatHydrator = new Serializer<Float>() {

			@Override
			public void write(ObjectWriter output, Float data) {
				// Written as the int from encodeFloat and read back by decodeFloat from four raw
				// bytes; the double serializer below uses the same pattern with eight bytes.
				output.writeInt(Primitives.encodeFloat(data));
			}

			@Override
			protected Float read(Input input) {
				return Primitives.decodeFloat(input.readBytes(4));
			}

			@Override
			protected void readInto(Input stream, Float existing) {
			}

		};

		public Serializer<Double> doubleHydrator = new Serializer<Double>() {

			@Override
			public void write(ObjectWriter output, Double data) {
				output.writeLong(Primitives.encodeDouble(data));
			}

			@Override
			protected Double read(Input input) {
				return Primitives.decodeDouble(input.readBytes(8));
			}

			@Override
			protected void readInto(Input stream, Double existing) {
			}

		};

	}

	/**
	 * Shortcuts assigned inside the static block. With no initializers, declaring them below the
	 * block does not reset what the block assigned; giving any of them an initializer would.
	 */
	static Serializer<UUID> uuidHydrator;
	static Serializer<Short> shortHydrator;
	static Serializer<Integer> intHydrator;
	static Serializer<Long> longHydrator;
	
	/**
	 * Common base for the two array factories' serializers; it only sets VALUE mode.
	 */
	abstract static class ArrayHydrator extends Serializer<Object> {
		public ArrayHydrator() {
			super.setMode(ReferenceMode.VALUE);
		}
	}
	
	
	/**
	 * Writes an array as its length, the key of the component type's serializer once, and then
	 * every element through that one serializer with no per-element key. For example, with the int
	 * serializer (key -9) as component serializer, read creates an int array of the stored length.
	 */
	private static class TypedArrayHydrator extends ArrayHydrator {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void write(ObjectWriter output, Object array) {
			if (output.writeNull(array)) {
				return;
			}
			final int length = Array.getLength(array);
			output.writeInt(length);
			
			final Class<?> componentType = array.getClass().getComponentType();
			final Serializer<Object> hydrator = (Serializer) session.findSerializer(componentType);
			if (hydrator == null) {
				throw new HydratorFormatException("Hydrator für Type %1$s nicht vorhanden", componentType.getName());
			}
			
			output.writeShort(hydrator.getKey());

			for (int i = 0; i < length; i++) {
				hydrator.writeValue(output, Array.get(array, i));
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected Object read(Input input) {
			final int length = input.readInt();
			if (length < 0) {
				return null;
			}
			final short key = input.readShort();
			final Serializer<Object> hydrator = (Serializer) session.lookup(key);
			if (hydrator == null) {
				throw new HydratorException("kein Hydrator mit Key " + key);
			}
			
			// The array's component class comes from the serializer found by key; it is not
			// written separately.
			final Object array = Array.newInstance(hydrator.getType(), length);
			
			for (int i = 0; i < length; i++) {
				Array.set(array, i, hydrator.readValue(input));
			}
			
			return array;
		}

		@Override
		protected void readInto(Input stream, Object existing) {	
		}
		
	}
	
	/**
	 * Like TypedArrayHydrator, but each element also carries its own serializer key or
	 * writeNullable's null marker, since element classes may differ from the component type. The
	 * component key written after the length is used by read to create the array and as a shortcut
	 * for elements with that same key.
	 */
	private static class ObjectArrayHydrator extends ArrayHydrator {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void write(ObjectWriter output, Object array) {
			if (output.writeNull(array)) {
				return;
			}
			final int length = Array.getLength(array);
			output.writeInt(length);
			
			final Class<?> arrayType = array.getClass().getComponentType();
			final Serializer<Object> arrayHydrator = (Serializer) session.findSerializer(arrayType);
			if (arrayHydrator == null) {
				throw new HydratorFormatException("Hydrator für Type %1$s nicht vorhanden", arrayType.getName());
			} 
			output.writeShort(arrayHydrator.getKey());
			
			for (int i = 0; i < length; i++) {
				Object element = Array.get(array, i);
				if (output.writeNullable(element)) { 
					continue; // next element
				}
				Serializer<Object> hydrator = (Serializer) session.findSerializer(element.getClass());
				if (hydrator == null) {
					throw new HydratorFormatException("Hydrator für Type %1$s nicht vorhanden", element.getClass().getName());
				}
				output.writeShort(hydrator.getKey()); // Key des Elementhydrators schreiben
				hydrator.writeValue(output, element); // Wert schreiben
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected Object read(Input input) {
			final int length = input.readInt();
			if (length < 0) {
				return null;
			}
			final short key = input.readShort();
			final Serializer<Object> hydrator = (Serializer) session.lookup(key);
			if (hydrator == null) {
				throw new HydratorException("kein Hydrator mit key " + key);
			}
			final Object array = Array.newInstance(hydrator.getType(), length);

			Serializer<Object> lastHydrator = null;
			short lastKey = 0;

			for (int i = 0; i < length; i++) {
				final short key2 = input.readShort();
				// A key of 0 leaves the slot at its default, null for an object array.
				if (key2 == 0) continue;
				Serializer<Object> elementHydrator; short key3;
				// Three cases: the component key reuses the array's serializer and leaves lastKey
				// unchanged; the key of the last lookup reuses lastHydrator; any other key is
				// looked up and cached. For component key K and element keys K, A, A: the first
				// uses the component serializer, the second looks up A and sets lastKey to A, the
				// third reuses it.
				if (key2 == key) {
					key3 = lastKey;
					elementHydrator = hydrator;
				} else if (lastKey == key2) {
					elementHydrator = lastHydrator;
					key3 = lastKey;
				} else {
					elementHydrator = (Serializer) session.lookup(key2);
					if (elementHydrator == null) {
						throw new HydratorException("kein Hydrator mit key " + key2);
					}
					lastHydrator = elementHydrator;
					key3 = key2;
				}
				final Object element = elementHydrator.readValue(input);
				Array.set(array, i, element);
				lastKey = key3;
			}
			

			return array;
		}
		
		@Override
		protected void readInto(Input stream, Object existing) {
		}
		
	}
	
}
