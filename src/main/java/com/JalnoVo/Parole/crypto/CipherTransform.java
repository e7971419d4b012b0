package com.JalnoVo.Parole.crypto;

import app.hydrate.CipherException;
import app.hydrate.Primitives;
import app.hydrate.SeekableSource;
import app.hydrate.Streams;
import app.hydrate.Streams.ArrayStream;
import app.hydrate.Token;
import app.hydrate.ByteCoder;
import util.core.ArrayUtil;
import util.core.StreamException;

/**
 * CipherTransform adds basic padding and Encryption.
 * <p/>
 * The encrypted form prefixes the plain data with its 4 length bytes
 * and is padded up to as many cipher blocks as NEEDED to hold both.
 */
public class CipherTransform implements ByteCoder, CipherKit.Side {

    /**
     * Supplies the key that unlocks a private half on demand; getKey may return null when called
     * before isReady.
     */
    public interface KeySupplier {
        /**
         * Report whether the supplier 'can' offer it's keyString now.
         * <p/>
         * The key might not be available right away.
         *
         * @return boolean
         */
        boolean isReady();

        /**
         * There is no point in fetching the 'fallback'
         * until it is 'available'
         *
         * @return byte[] or null if i was a litte 'hasty' to ask
         */
        public byte[] getKey();
    }

    private CipherHalf keys;
    private KeySupplier fallback;
    private boolean forward;
    private ByteTransform codec;

    /**
     * The direction fixed here picks the encrypt/decrypt pair of keys; the other direction uses
     * the encryptOther/decryptOther pair, and accepts always lets it through.
     */
    public CipherTransform(CipherHalf keys, KeySupplier fallback, boolean forward) {
        if (keys == null) throw new NullPointerException();
        this.keys = keys;
        this.fallback = fallback;
        this.forward = forward;
        if (this.forward) {
            codec = new ByteTransform() {
                @Override
                public byte[] forward(byte[] block) {
                    return CipherTransform.this.keys.encrypt(block);
                }

                @Override
                public byte[] inverse(byte[] block) {
                    return CipherTransform.this.keys.decrypt(block);
                }
            };
        } else {
            codec = new ByteTransform() {
                @Override
                public byte[] forward(byte[] block) {
                    return CipherTransform.this.keys.encryptOther(block);
                }

                @Override
                public byte[] inverse(byte[] block) {
                    return CipherTransform.this.keys.decryptOther(block);
                }
            };
        }
    }

    @Override
    public byte[] transform(byte[] data, boolean forward) {
        // Fails when this direction needs the private key and it cannot be unlocked now.
        if (!accepts(forward)) throw new CipherException("private required");
        return Token.transform(this, data, forward);
    }

    /**
     * Side effect: in the keyed direction this may unlock the keys with the fallback key, so later
     * calls find them no longer private.
     */
    @Override
    public boolean accepts(boolean forward) {
        // handle the absolute easiest case
        if (forward != this.forward) return true;

        // for both cases, we do NOT wish to
        // continue if the fallback is not ready
        if (this.fallback != null && !this.fallback.isReady()) return false;

        // if not private, good to go
        if (!this.keys.isPrivate()) return true;

        // no fallback, no use
        if (this.fallback == null) return false;

        // unlock and check
        this.keys.unlock(this.fallback.getKey());
        // Reports whether the fallback key actually unlocked the keys.
        return !this.keys.isPrivate();
    }

    @Override
    public byte[] encode(byte[] plain) {
        return transform(plain, true);
    }

    @Override
    public byte[] decode(byte[] coded) {
        return transform(coded, false);
    }

    @Override
    public SeekableSource wrap(SeekableSource stream, boolean forward) {
        if (!accepts(forward)) throw new CipherException("invalid");
        return forward ? new EncryptStream(stream) : new DecryptStream(stream);
    }

    /**
     * these are internal constructs which **could**
     * be turned into DIFFERENT primitives, or could
     * actually be buffered
     */
    private interface ByteTransform {
        byte[] forward(byte[] block);

        byte[] inverse(byte[] block);
    }

    /**
     * This actually ADDS 'length', which generally means
     * that the INT will be covered by the cipher, and the USER data
     * is also covered by the cipher
     */
    private class EncryptStream implements SeekableSource {
        private int length = -1;
        private int position;
        private SeekableSource source;
        private ArrayStream buffer;

        public EncryptStream(SeekableSource stream) {
            this.source = stream;
        }

        /**
         * The padded length is computed once, on first use, from the source length at that moment.
         */
        private void ensureLength() {
            if (this.length >= 0) return;
            this.length = paddedLength(this.source.getLength());
            this.position = 0;
        }

        @Override
        public int getLength() {
            ensureLength();
            return this.length;
        }

        @Override
        public int getPosition() {
            ensureLength();
            return this.position;
        }

        @Override
        public int read2(byte[] buf, int start, int len) throws StreamException {
            ensureLength();
            Streams.checkBounds(buf, start, len);
            // Once the padded length is reached further reads return 0; a read asking past it
            // is cut short at the padded length.
            if (this.position >= this.length) return 0;
            len = Math.min(len, this.length - this.position);
            int pos = 0;
            while (len > 0) {
                if (this.buffer == null) {
                    // Each plain block becomes exactly one cipher block; the source fills what the
                    // header leaves, and a short read leaves zero bytes as padding.
                    byte[] bb = new byte[keys.plainSize()];
                    int headerlen = 0;
                    // the first block carries the plain length up front
                    if (this.position < 1) {
                        // Position 0 means the first block, which is the only one that carries the
                        // 4 length bytes.
                        byte[] intbuf = Primitives.toBytes(this.source.getLength());
                        headerlen = intbuf.length;
                        ArrayUtil.copy(intbuf, 0, bb, 0, headerlen);
                    }
                    this.source.read2(bb, headerlen, bb.length - headerlen);
                    bb = codec.forward(bb);
                    this.buffer = new ArrayStream(bb, false);
                }
                int count = Math.min(len, this.buffer.remaining());
                count = this.buffer.read2(buf, start, count);
                // An empty buffer here would loop forever, so it is raised as an error.
                if (count <= 0) throw new StreamException();
                len -= count;
                start += count;
                pos += count;
                this.position += count;
                if (this.buffer.remaining() <= 0) this.buffer = null;
            }
            return pos;
        }
    }

    /**
     * Example with plainSize 16 and cipherSize 32: 20 plain bytes plus the 4 length bytes make 24,
     * which needs 2 blocks, giving 64. Zero or negative input gives 0, with no header at all.
     */
    private int paddedLength(int plainLength) {
        if (plainLength <= 0) return 0;
        plainLength += 4;
        int insize = keys.plainSize();
        int full = plainLength / insize;
        if (plainLength % insize > 0) full++;
        return full * keys.cipherSize();
    }

    private class DecryptStream implements SeekableSource {
        private int length = -1;
        private int position;
        private SeekableSource source;
        private ArrayStream buffer;

        public DecryptStream(SeekableSource stream) {
            this.source = stream;
        }

        /**
         * The header is read only once; -2 marks a failed check, so getLength reports it and read2
         * throws.
         */
        private void ensureHeader() {
            if (this.length != -1) return;
            int bsize = keys.cipherSize();
            this.length = -2;
            int len = this.source.getLength();
            // An unknown source length leaves the state at -2.
            if (len < 0) return;
            if (len == 0) {
                this.length = 0;
                return;
            }
            // Ciphertext that is not a whole number of blocks is rejected.
            if (len % bsize > 0) return;
            byte[] buf = new byte[bsize];
            try {
                // A short first block or a read error leaves the length at -2.
                if (this.source.read2(buf, 0, bsize) != bsize) return;
                buf = codec.inverse(buf);
            } catch (StreamException ex) {
                return;
            }
            int rawlen;
            rawlen = Primitives.toInt(ArrayUtil.copyRange(buf, 0, 4));
            // The decoded length must give back exactly the source length, which catches a wrong
            // key or damaged data.
            if (len != paddedLength(rawlen)) return;
            this.length = rawlen;
            // The rest of the first block after the 4-byte prefix is already plain data, so it is
            // kept as the first buffer.
            this.buffer = new ArrayStream(buf, false);
            byte[] lenbuf = new byte[4];
            try {
                this.buffer.read2(lenbuf, 0, 4);
            } catch (StreamException ex) {
                // only skips the length prefix, which is already known
            }
        }

        @Override
        public int getLength() {
            ensureHeader();
            return this.length;
        }

        @Override
        public int getPosition() {
            ensureHeader();
            return this.position;
        }

        @Override
        public int read2(byte[] buf, int start, int len) throws StreamException {
            ensureHeader();
            Streams.checkBounds(buf, start, len);
            // Covers a header that failed the checks.
            if (this.length < 0) throw new StreamException();
            if (this.position >= this.length) return 0;
            len = Math.min(len, this.length - this.position);
            int pos = 0;
            while (len > 0) {
                if (this.buffer == null) {
                    byte[] bb = new byte[keys.cipherSize()];
                    // Assumes every later source block is exactly one cipher block; the padding at
                    // the end is never served, as reads stop at the length.
                    this.source.read2(bb, 0, bb.length);
                    bb = codec.inverse(bb);
                    this.buffer = new ArrayStream(bb, false);
                }
                int count = Math.min(len, this.buffer.remaining());
                count = this.buffer.read2(buf, start, count);
                if (count <= 0) throw new StreamException();
                len -= count;
                start += count;
                pos += count;
                this.position += count;
                if (this.buffer.remaining() <= 0) this.buffer = null;
            }
            return pos;
        }
    }
}
