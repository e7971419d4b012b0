/*
 * Wraps a byte array as a stream value whose serializer writes and reads the array as one bytes
 * field, with instances handled by reference. withHeaderSkipped wraps a ByteSource so that six
 * leading bytes are consumed before the first read or skip takes effect. Length and position are
 * then reported without those six bytes.
 */
package app.hydrate;

import util.core.StreamException;

public final class ByteArrayValue extends BaseStream implements BaseStream.Value {

    /**
     * Reading happens in two phases: create builds an empty value from the input's context, and
     * readInto fills bytes afterwards.
     */
    static Serializer<ByteArrayValue> SERIALIZER = new Serializer<ByteArrayValue>() {{
            setMode(ReferenceMode.REFERENCE); setType(ByteArrayValue.class);
        }

            @Override public void write(ObjectWriter writer, ByteArrayValue object) {
                writer.writeBytes(object.bytes);
            }

            @Override protected void readInto(Input input, ByteArrayValue object) {
                object.bytes = input.readBytes();
            }

            @Override protected ByteArrayValue create(Input input) {
                return new ByteArrayValue(input.context);
            }
        };

    private byte[] bytes;

    public ByteArrayValue(ObjectDomain domain, byte[] bytes) {
        super(domain, true);
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Used by the serializer. bytes stays null until readInto runs.
     */
    protected ByteArrayValue(Context3 context) {
        super(context, true);
    }

    static ByteSource withHeaderSkipped(ByteSource source) {
        return source == null ? null : new HeaderSkippingStream(source);
    }


    private static class HeaderSkippingStream extends SeekableStream {

        private boolean headerSkipped = false;
        public final ByteSource source;

        public HeaderSkippingStream(ByteSource source) {
            this.source = source;
        }

        /**
         * Reads up to n bytes of source away and returns how many there were.
         */
        private static int skipIn(ByteSource source, int n) throws StreamException {
            // The buffer holds between 1 and 8192 bytes. Reading continues in chunks until n bytes
            // are consumed or the source returns zero or less; for n = 6 the buffer is six bytes.
            byte[] buffer = new byte[Math.min(Math.max(n, 1), 8192)];
            int done = 0;
            while (done < n) {
                int r = source.read(buffer, 0, Math.min(buffer.length, n - done));
                if (r <= 0) break;
                done += r;
            }
            return done;
        }

        private void skipHeaderOnce() throws StreamException {
            if (headerSkipped) return;
            headerSkipped = true;
            // A short first skip is retried once for the rest. If that is short too, the header
            // still counts as skipped.
            int read = skipIn(source, 6);
            if (read < 6) {
                skipIn(source, 6 - read);
            }
        }

        @Override
        public int getLength() {
            // The six header bytes are left out whether or not they have been consumed yet.
            return source.getLength() - 6;
        }

        @Override
        public int getPosition() {
            // Reports 0 until the header is consumed, then the source position minus six.
            return headerSkipped ? source.getPosition() - 6 : 0;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws StreamException {
            skipHeaderOnce();
            return source.read(buffer, offset, length);
        }

        @Override
        public int skip(int n) throws StreamException {
            if (headerSkipped) return skipIn(source, n);
            // Header and requested bytes go in one pass. Example: skip(10) consumes up to 16 bytes
            // and returns 10. If only 4 came back, the missing 2 are retried and 0 is returned.
            int read = skipIn(source, n + 6);
            headerSkipped = true;
            if (read < 6) {
                skipIn(source, 6 - read);
                return 0;
            } else {
                return read - 6;
            }
        }
    }
}
