/*
 * Prefixes a stream with a header that holds a fresh random seed, split across two key halves, and
 * ciphers the data after it with a SeedCipher built from that seed. The encoder wraps a source in
 * an EncodeStream, which builds the header on the first read. The decoder wraps a source in a
 * DecodeStream, which reads and checks the header on the first read and then passes later reads
 * through the seed cipher. Each coder serves only one direction.
 */
package com.JalnoVo.Parole.crypto;

import app.hydrate.CipherException;
import app.hydrate.SeekableSource;
import app.hydrate.Streams;
import app.hydrate.Streams.ArrayStream;
import app.hydrate.Token;
import app.hydrate.ByteCoder;
import util.core.ArrayUtil;
import util.core.Sizes;
import util.core.StreamException;

import java.security.SecureRandom;

/**
 * This packs a random seed into a header made of 2 ciphertexts, one
 * for each key half, and uses that seed to cipher the data that follows.
 * <p/>
 * Reading back needs both halves to recover the seed; at most one
 * of the two halves may be private.
 */
public class AllOrNothing {

    private CipherHalf first;
    private CipherHalf second;
    public final ByteCoder encoder;
    public final ByteCoder decoder;
    private final int totalSize;

    /**
     * Rejects two private halves; a private half always lands in first, and when neither is
     * private, rightMode does. totalSize is the header length, the sum of both cipher sizes.
     */
    public AllOrNothing(CipherHalf leftMode, CipherHalf rightMode) {
        if (leftMode == null || rightMode == null) throw new NullPointerException();
        if (leftMode.isPrivate()) {
            if (rightMode.isPrivate()) throw new IllegalArgumentException();
            this.first = leftMode;
            this.second = rightMode;
        } else {
            this.second = leftMode;
            this.first = rightMode;
        }
        this.encoder = new EncodeMode();
        this.decoder = new DecodeMode();
        totalSize = this.second.cipherSize() + this.first.cipherSize();
    }

    /**
     * Undoes EncodeStream; its length and position leave out the header, and until the first read
     * the position reports 0.
     */
    private class DecodeStream implements SeekableSource {
        private SeekableSource inner;
        private boolean headerRead = false;

        public DecodeStream(SeekableSource source) {
            this.inner = source;
        }

        @Override
        public int read2(byte[] buf, int start, int len) throws StreamException {
            readHeader();
            return this.inner.read2(buf, start, len);
        }

        @Override
        public int getLength() {
            return inner.getLength() - totalSize;
        }

        @Override
        public int getPosition() {
            return this.headerRead ? this.inner.getPosition() - totalSize : 0;
        }

        /**
         * Runs once, and the flag is set before reading so a failed header is not retried. A short
         * header read throws; after that, inner is swapped for a seed-cipher decoding wrapper so
         * later reads yield plain data.
         */
        private void readHeader() throws StreamException {
            if (this.headerRead) return;
            this.headerRead = true;
            byte[] headbuf = new byte[totalSize];
            if (this.inner.read2(headbuf, 0, headbuf.length) != headbuf.length)
                throw new StreamException(new CipherException("data"));
            KeyBlock kb = new KeyBlock(headbuf);
            this.inner = new SeedCipher(kb.seed).wrap(this.inner, false);
        }
    }

    /**
     * Emits the header, then the seed-ciphered data, and one read may cross from the header into
     * the data.
     */
    private class EncodeStream implements SeekableSource {
        private SeekableSource inner;
        private int stage = 0; // 0 = header not built, 1 = header being read out, 2 = header done
        private ArrayStream block;

        public EncodeStream(SeekableSource source) {
            this.inner = source;
        }

        @Override
        public int read2(byte[] buf, int start, int len) throws StreamException {
            // Invalid bounds give 0 bytes rather than an exception.
            if (!Streams.checkBounds(buf, start, len)) return 0;
            int pos = 0;
            if (this.stage < 1) {
                this.block = new ArrayStream(createHeader(), false);
                this.stage = 1;
            }
            // Example: with a 64-byte header and a 100-byte read, the 64 header bytes go out
            // first, then up to 36 bytes from inner, and stage becomes 2.
            if (this.stage < 2) {
                int count = Math.min(this.block.remaining(), len);
                count = this.block.read2(buf, start, count);
                start += count;
                len -= count;
                pos = count;
                if (this.block.remaining() <= 0) {
                    this.block = null;
                    this.stage = 2;
                }
            }
            if (len <= 0) return pos;
            pos += this.inner.read2(buf, start, len);
            return pos;
        }

        @Override
        public int getLength() {
            return this.inner.getLength() + totalSize;
        }

        @Override
        public int getPosition() {
            if (stage < 1) return 0;
            // While the header is being read out, position counts only header bytes.
            if (stage < 2) return block.getPosition();
            return totalSize + this.inner.getPosition();
        }

        /**
         * Besides building the header, this swaps inner for the seed-cipher encoding wrapper, so
         * it must run before any data is read.
         */
        protected byte[] createHeader() {
            KeyBlock kb = new KeyBlock();
            this.inner = new SeedCipher(kb.seed).wrap(this.inner, true);
            return kb.packed;
        }
    }

    /**
     * Forward-only coder, and DecodeMode below is its reverse-only mirror; wrap returns null for
     * the direction a coder does not accept.
     */
    private class EncodeMode implements ByteCoder {
        @Override
        public byte[] transform(byte[] block, boolean forward) {
            return Token.transform(this, block, forward);
        }

        @Override
        public SeekableSource wrap(SeekableSource src, boolean forward) {
            return !forward ? null : new EncodeStream(src);
        }

        @Override
        public boolean accepts(boolean forward) {
            return forward;
        }
    }

    private class DecodeMode implements ByteCoder {

        @Override
        public byte[] transform(byte[] block, boolean forward) {
            return Token.transform(this, block, forward);
        }

        @Override
        public SeekableSource wrap(SeekableSource src, boolean forward) {
            return forward ? null : new DecodeStream(src);
        }

        @Override
        public boolean accepts(boolean forward) {
            return !forward;
        }
    }

    /**
     * Holds the seed and its packed two-part header; the no-argument constructor makes a new one,
     * and the array constructor recovers one.
     */
    private class KeyBlock {
        private byte[] seed;
        private byte[] packed;
        private int leftSize;
        private int rightSize;

        /**
         * Generate a random seed fitting in the calculated seedSize,
         * and pack it + 'whatever is extra' in the cipher' known 'first' and 'second' modes
         */
        public KeyBlock() {
            allocate(second.plainSize(), first.plainSize());
            new SecureRandom().nextBytes(seed);
            // The first four seed bytes are also written into the last four bytes of each plain
            // block, so decoding can check that both halves yield the same seed.
            byte[] echo = ArrayUtil.copyRange(seed, 0, 4);

            // spread it over both halves' plain blocks
            byte[] leftOut = new byte[second.plainSize()];
            byte[] rightOut = new byte[first.plainSize()];
            ArrayUtil.copy(seed, 0, leftOut, 0, leftSize);
            ArrayUtil.copy(seed, leftSize, rightOut, 0, rightSize);

            ArrayUtil.copy(echo, 0, leftOut, leftOut.length - echo.length, echo.length);
            ArrayUtil.copy(echo, 0, rightOut, rightOut.length - echo.length, echo.length);

            // The second half encrypts the left block and the first half encrypts the right block
            // with its other key; packed holds them in that order.
            leftOut = second.encrypt(leftOut);
            rightOut = first.encryptOther(rightOut);
            packed = new byte[totalSize];
            ArrayUtil.copy(leftOut, 0, packed, 0, leftOut.length);
            ArrayUtil.copy(rightOut, 0, packed, leftOut.length, rightOut.length);
        }

        /**
         * Splits the seed between the two blocks after reserving 4 bytes in each for the echo;
         * leftSize plus rightSize always equals seedSize. Example: plain sizes of 32 and 32 give
         * 28 each and wanted 56; if seedSize were 41, wanted becomes 15, equalPart 7, leftSize 20
         * and rightSize 21.
         */
        private void allocate(int leftModeSize, int rightModeSize) {
            // break up the capacity-4 of the two modes between the seed parts
            int leftMode = leftModeSize - 4;
            int rightMode = rightModeSize - 4;
            int wanted = leftMode + rightMode;
            int seedSize = Sizes.seedSize(wanted);
            wanted -= seedSize;
            int equalPart = wanted / 2;
            this.leftSize = leftMode - (wanted - equalPart);
            this.rightSize = rightMode - equalPart;
            this.seed = new byte[seedSize];
        }

        /**
         * Pull the seed from the ciphered header
         *
         * @param block byte[]
         * @throws StreamException
         */
        public KeyBlock(byte[] block) throws StreamException {
            // A missing block, or one not exactly totalSize long, is rejected before any
            // decryption.
            if (block == null || block.length != totalSize) throw new StreamException();
            this.packed = block;
            allocate(first.plainSize(), second.plainSize());

            // The leading first.cipherSize() bytes go to first's decrypt, and the following
            // second.cipherSize() bytes go to second's decryptOther.
            byte[] leftData = ArrayUtil.copyRange(this.packed, 0, first.cipherSize());
            byte[] rightData = ArrayUtil.copyRange(this.packed, leftData.length, second.cipherSize());
            leftData = first.decrypt(leftData);
            rightData = second.decryptOther(rightData);

            ArrayUtil.copy(leftData, 0, seed, 0, leftSize);
            ArrayUtil.copy(rightData, 0, seed, leftSize, rightSize);

            // If the seed's leading four bytes differ from the tail of either decrypted block, the
            // keys or the data are wrong, and this is reported as a CipherException.
            byte[] echo = ArrayUtil.copyRange(seed, 0, 4);
            if (!ArrayUtil.equal(echo, ArrayUtil.copyRange(leftData, leftData.length - 4, 4)))
                throw new StreamException(new CipherException("data"));
            if (!ArrayUtil.equal(echo, ArrayUtil.copyRange(rightData, rightData.length - 4, 4)))
                throw new StreamException(new CipherException("data"));
        }
    }

}
