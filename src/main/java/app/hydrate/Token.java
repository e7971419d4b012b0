package app.hydrate;

import util.core.StreamException;

/**
 * A key kept in a domain that codes bytes: whole buffers through transform, streams through wrap.
 * Values that refer to a token store its key only.
 */
public abstract class Token extends BaseStream implements ByteCoder {

    /**
     * Writes a token as its key in the domain, 0 for none.
     */
    static final Serializer<Token> instance = new Serializer<Token>() {
        {
            setMode(ReferenceMode.REFERENCE);
        }

        @Override
        public void write(ObjectWriter out, Token value) {
            out.writeInt(value == null ? 0 : value.getKey());
        }

        @Override
        protected Token read(Input in) {
            int key = in.readInt();
            if (key == 0 || in.domain == null)
                return null;
            return in.domain.<Token>refTo(key).get();
        }
    };

    protected Token(ObjectDomain domain, boolean modified) {
        super(domain, modified);
    }

    protected Token(Context3 context, boolean modified) {
        super(context, modified);
    }

    /**
     * Tells whether the key can code now; forDecryption asks for the decoding direction.
     */
    public boolean isUsable(boolean forDecryption) {
        return true;
    }

    @Override
    public boolean accepts(boolean forward) {
        return isUsable(!forward);
    }

    @Override
    public byte[] transform(byte[] data, boolean forward) {
        return transform(this, data, forward);
    }

    /**
     * The header that a token derived from source writes before its data; null for none.
     */
    protected TokenHeader createHeader(Token source) {
        return null;
    }

    /**
     * Codes a whole buffer by reading it through the coder's wrap.
     */
    public static byte[] transform(ByteCoder coder, byte[] data, boolean forward) {
        if (data == null)
            return null;
        try {
            return Streams.readAll(coder.wrap(new Streams.ArrayStream(data, false), forward));
        } catch (StreamException ex) {
            throw new CipherException(ex.getMessage());
        }
    }
}
