package app.hydrate;

import util.core.StreamException;

/**
 * A source of bytes with a known length and a current position
 */
public interface SeekableInput {
	
	/**
	 * Reads up to n bytes into b
	 * @param b		- a buffer to receive output
	 * @param off	- the offset in b at which to write
	 * @param n		- the number of bytes to read
	 * @return		- the total number of bytes output
	 * @throws StreamException
	 */
	int read2(byte[] b, int off, int n) throws StreamException;
	
	/**
	 * This returns the total number of bytes in the source
	 * @return
	 */
	int getLength();
	
	/**
	 * Get the current position of the stream
	 * @return
	 */
	int getPosition();
	/*
	 * Codecs of single values that a registry can take as types of their own.
	 */

	Serializer<Byte> BYTE_CODEC = new Serializer<Byte>() {
		{ setType(Byte.class); setMode(ReferenceMode.VALUE); }
		@Override public void write(ObjectWriter out, Byte v) { out.writeByte(v); }
		@Override protected Byte read(Input in) { return in.readByte(); }
	};

	Serializer<String> STRING_CODEC = new Serializer<String>() {
		{ setType(String.class); setMode(ReferenceMode.VALUE); }
		@Override public void write(ObjectWriter out, String v) { out.writeString(v); }
		@Override protected String read(Input in) { return in.readString(); }
	};

	Serializer<Integer> INT_CODEC = new Serializer<Integer>() {
		{ setType(Integer.class); setMode(ReferenceMode.VALUE); }
		@Override public void write(ObjectWriter out, Integer v) { out.writeInt(v); }
		@Override protected Integer read(Input in) { return in.readInt(); }
	};

	Serializer<Long> LONG_CODEC = new Serializer<Long>() {
		{ setType(Long.class); setMode(ReferenceMode.VALUE); }
		@Override public void write(ObjectWriter out, Long v) { out.writeLong(v); }
		@Override protected Long read(Input in) { return in.readLong(); }
	};

	Serializer<byte[]> BYTES_CODEC = new Serializer<byte[]>() {
		{ setType(byte[].class); setMode(ReferenceMode.VALUE); }
		@Override public void write(ObjectWriter out, byte[] v) { out.writeBytes(v); }
		@Override protected byte[] read(Input in) { return in.readBytes(); }
	};
}
