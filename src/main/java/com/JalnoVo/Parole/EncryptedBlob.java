/*
 * Ciphers a stream with a fresh random key and puts that key, ciphered by the key half from the
 * referenced EncryptedPayload, at the front of the stream. For encryption, EncryptingStream builds
 * the header on its first read, emits it, then emits the inner stream through a SeedCipher keyed
 * by the random key. For decryption, DecryptingStream reads the header on its first read,
 * deciphers the key, checks its marker byte and routes the rest of the stream through the matching
 * SeedCipher. Both streams shift length and position by the header size, which they ask the cipher
 * half for on each call.
 */
package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.Persist;
import app.hydrate.SeekableSource;
import app.hydrate.Streams;
import app.hydrate.Token;
import app.hydrate.TokenHeader;
import app.hydrate.CorruptDataException;
import java.security.SecureRandom;
import util.core.ArrayUtil;
import util.core.Sizes;
import com.JalnoVo.Parole.crypto.CipherHalf;
import com.JalnoVo.Parole.crypto.SeedCipher;
import util.core.StreamException;

/**
 * Token that wraps streams in a cipher keyed by a random per-stream key
 */
public class EncryptedBlob extends Token {

    /**
     * Reference to the payload that supplies the key halves; isUsable treats an unresolved
     * reference as unusable.
     */
    @Persist.Version
    ObjectDomain.Ref<EncryptedPayload> source;

    public EncryptedBlob(EncryptedPayload source) {
        super(source.getDomain(), true);
        this.source = ObjectDomain.refOf(source);
    }

    private static int roundUp(int size) {
        return Sizes.roundUp(size);
    }

    /**
     * keyFor receives the negation of decryptOnly, so decryption calls keyFor(false) and
     * encryption keyFor(true); the header size and the header cipher both come from this half.
     */
    CipherHalf getCipherParams(boolean decryptOnly) {
        return getSource().keyFor(!decryptOnly);
    }

    public EncryptedPayload getSource() {
        return ObjectDomain.resolve(source);
    }

    public EncryptedBlob(Context3 context) {
        super(context, true);
    }

    @Override
    public boolean isUsable(boolean forDecryption) {
        EncryptedPayload source = getSource();
        return source != null && source.isUsable(forDecryption);
    }

    @Override
    public SeekableSource wrap(SeekableSource source, boolean forEncryption) {
        if (forEncryption)
            return new EncryptingStream(source);
        return new DecryptingStream(source);
    }

    @Override
    public byte[] transform(byte[] input, boolean forEncryption) {
        return Token.transform(this, input, forEncryption);
    }

    @Override
    protected TokenHeader createHeader(Token source) {
        // Returns no header object; the key header is written into the wrapped stream itself.
        return null;
    }

    private class DecryptingStream implements SeekableSource {

        /**
         * Set at the start of prepareHeader, so the header is parsed at most once per stream.
         */
        private boolean done;
        protected SeekableSource inner;

        public DecryptingStream(SeekableSource source) {
            this.inner = source;
        }

        private void prepareHeader() throws StreamException {
            if (done)
                return;

            done = true;
            CipherHalf decryptor = getCipherParams(true);
            int length = decryptor.cipherSize();
            byte[] header = new byte[length];
            // A short read means the stream cannot even hold a full key header, so it is reported
            // as corrupt data.
            if (inner.read2(header, 0, length) != length)
                throw new StreamException(new CorruptDataException("data"));
            byte[] key = decryptor.decryptOther(header);
            // buildHeader sets the last plain byte to 1, so any other value means the header was
            // not deciphered with the matching key.
            if (key[key.length - 1] != 1)
                throw new StreamException(new CorruptDataException("data"));
            // Extends the key to the same rounded length the encryptor used, so both sides build
            // the SeedCipher from an identical key.
            key = ArrayUtil.copyRange(key, 0, roundUp(key.length));

            // From here on, inner is the deciphering wrapper, and every later read returns plain
            // payload.
            inner = new SeedCipher(key).wrap(inner, false);
        }

        @Override
        public int read2(byte[] output, int offset, int available) throws StreamException {
            prepareHeader();
            return inner.read2(output, offset, available);
        }

        @Override
        public int getLength() {
            return inner.getLength() - headerLength();
        }

        @Override
        public int getPosition() {
            // Before the header is read, nothing counts as consumed; afterwards the header bytes
            // are left out of the position.
            return done ? inner.getPosition() - headerLength() : 0;
        }

        protected int headerLength() {
            return EncryptedBlob.this.getCipherParams(true).cipherSize();
        }
    }

    private class EncryptingStream implements SeekableSource {

        private Streams.ArrayStream cipher;
        /**
         * 0 means no header has been built yet, 1 means the header is being emitted, and 2 means
         * only payload is left.
         */
        private int phase;
        protected SeekableSource inner;

        public EncryptingStream(SeekableSource source) {
            this.inner = source;
        }

        @Override
        public int read2(byte[] output, int offset, int available) throws StreamException {
            if (!Streams.checkBounds(output, offset, available))
                return 0;
            int size = 0;
            if (phase < 1) {
                // buildHeader also swaps inner for the ciphering wrapper, so it must run before
                // any payload is read.
                cipher = new Streams.ArrayStream(buildHeader(), false);
                phase = 1;
            }
            if (phase < 2) {
                // Emit the encrypted key header before the payload
                int chunk = Math.min(cipher.remaining(), available);
                size = cipher.read2(output, offset, chunk);
                offset += size;
                available -= size;
                if (cipher.remaining() <= 0) {
                    cipher = null;
                    phase = 2;
                }
            }
            // If the header used up the whole buffer, the call returns header bytes only; for
            // example, with 64 header bytes and 10 available it returns 10 and stays in phase 1.
            if (available <= 0)
                return size;
            // The payload fills whatever room the header left in the same call; for example, 16
            // header bytes left and 100 available gives 16 header bytes plus up to 84 payload
            // bytes.
            size += inner.read2(output, offset, available);

            return size;
        }

        protected int headerSize() {
            return EncryptedBlob.this.getCipherParams(false).cipherSize();
        }

        @Override
        public int getLength() {
            return inner.getLength() + headerSize();
        }

        @Override
        public int getPosition() {
            if (phase < 1)
                return 0;
            if (phase < 2)
                return cipher.getPosition();
            // After the header, the position counts the full header size plus the bytes read from
            // the ciphered payload.
            return headerSize() + inner.getPosition();
        }

        /**
         * The last raw byte is set to 1 as the marker the decryptor checks, in the key as in the
         * header, so both sides key the stream alike.
         */
        protected byte[] buildHeader() {
            CipherHalf encryptor = getCipherParams(false);
            // The plain header is exactly one plain block of the key half, and its ciphered form
            // is cipherSize long.
            int length = encryptor.plainSize();
            byte[] key = new byte[roundUp(length)];
            new SecureRandom().nextBytes(key);
            // Only length bytes of the key travel in the header; the decryptor pads the rest with 0.
            java.util.Arrays.fill(key, length, key.length, (byte) 0);
            byte[] header = ArrayUtil.copyRange(key, 0, length);
            header[length - 1] = 1;
            key[length - 1] = 1;

            // Payload reads from now on pass through the cipher that uses the full rounded key.
            inner = new SeedCipher(key).wrap(inner, true);

            // The ciphered header is what read2 emits first, and its length matches headerSize.
            return encryptor.encryptOther(header);
        }
    }
}
