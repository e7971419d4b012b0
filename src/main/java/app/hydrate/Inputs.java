package app.hydrate;

import util.core.StreamException;

/**
 * InputSources over a byte array and over a SeekableSource.
 */
public final class Inputs {

    private Inputs() {
    }

    public static class ByteArrayInput implements InputSource {
        private final byte[] data;
        private int pos;

        public ByteArrayInput(byte[] data, boolean copy) {
            this.data = data == null ? new byte[0] : copy ? data.clone() : data;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            if (pos >= data.length)
                return -1;
            int n = Math.min(length, data.length - pos);
            System.arraycopy(data, pos, buffer, offset, n);
            pos += n;
            return n;
        }
    }

    public static class SeekableSourceInput implements InputSource {
        private final SeekableInput source;

        public SeekableSourceInput(SeekableInput source) {
            this.source = source;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws StreamException {
            if (source.getPosition() >= source.getLength())
                return -1;
            return source.read2(buffer, offset, length);
        }
    }
}
