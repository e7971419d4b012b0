package app.hydrate;

import java.util.UUID;

/**
 * A value kept sealed by a token: it is serialized and coded with the token, and decoded again on
 * first use. A released holder has dropped its value and can no longer be read.
 */
public class StringCodecs<T> {

    private Token token;
    private byte[] sealed;
    private T value;
    private boolean decoded;
    private boolean released;
    private boolean pinned;
    private ObjectDomain owner;
    /** The UUID a replication named the token by, kept while this side does not have the token. */
    private UUID tokenId;

    /**
     * Holds value under token; it is sealed when it is written.
     */
    public StringCodecs(Token token, T value) {
        this.token = token;
        this.value = value;
        this.decoded = true;
        this.owner = token == null ? null : token.getDomain();
    }

    /**
     * With seal set, value is coded at once, so that the holder stays readable after the value
     * changes elsewhere.
     */
    public StringCodecs(Token token, T value, boolean seal) {
        this(token, value);
        if (seal)
            sealed = encode(token, value);
    }

    private StringCodecs(Token token, byte[] sealed, ObjectDomain owner) {
        this.token = token;
        this.sealed = sealed;
        this.owner = owner;
    }

    public static boolean isEmpty(StringCodecs<?> holder) {
        return holder == null || holder.isEmpty();
    }

    public static <T> T valueOf(StringCodecs<T> holder) {
        return holder == null ? null : holder.tryGet();
    }

    public boolean isEmpty() {
        if (released)
            return true;
        if (decoded)
            return value == null;
        return sealed == null;
    }

    public Token getToken() {
        return token;
    }

    public ObjectDomain owner() {
        return owner;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * A pinned holder keeps its decoded value when it is released.
     */
    public void pin(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Drops the decoded value; the sealed bytes stay and are decoded again on the next get.
     */
    public void release() {
        if (pinned)
            return;
        if (sealed == null && decoded)
            sealed = encode(token, value);
        value = null;
        decoded = false;
    }

    /**
     * The value, decoded with the token on first use; fails when the token cannot decode.
     */
    public T get() {
        if (released)
            throw new HydratorException("value released");
        if (!decoded) {
            value = decode(token, sealed, owner);
            decoded = true;
        }
        return value;
    }

    /**
     * The value, or null when it cannot be decoded now.
     */
    public T tryGet() {
        try {
            return get();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Replaces the value under the same token; false when this holder was released.
     */
    public boolean replace(T newValue) {
        if (released)
            return false;
        value = newValue;
        decoded = true;
        sealed = null;
        return true;
    }

    /**
     * Binds the value to another token, which seals it from now on; false when the value cannot
     * be read under the old token or this holder was released.
     */
    public boolean accepts(Token other) {
        if (released || other == null || other == token)
            return false;
        if (!decoded && tryGet() == null && sealed != null)
            return false;
        token = other;
        owner = other.getDomain() != null ? other.getDomain() : owner;
        sealed = null;
        return true;
    }

    /**
     * A dirty holder seals its decoded value again when it is written; a holder whose value was
     * not decoded keeps its sealed bytes.
     */
    public void setDirty(boolean dirty) {
        if (dirty && decoded && !released)
            sealed = null;
    }

    public boolean sameAs(StringCodecs<?> other) {
        if (other == this)
            return true;
        if (other == null || other.token != token)
            return false;
        Object a = tryGet(), b = other.tryGet();
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A new holder of the same value and token.
     */
    public StringCodecs<T> fork() {
        StringCodecs<T> copy = new StringCodecs<T>(token, sealed != null ? sealed : encode(token, value), owner);
        copy.tokenId = tokenId;
        return copy;
    }

    byte[] sealedBytes() {
        if (sealed == null)
            sealed = encode(token, value);
        return sealed;
    }

    private static byte[] encode(Token token, Object value) {
        if (value == null)
            return null;
        ObjectDomain domain = token == null ? null : token.getDomain();
        if (domain == null)
            throw new HydratorException("no domain to seal %s", value.getClass().getName());
        Serializer<?> s = domain.getHydrators().getSession().findSerializer(value.getClass());
        if (s == null)
            throw new HydratorException("no serializer for %s", value.getClass().getName());
        ObjectWriter out = new ObjectWriter(domain);
        out.writeShort(s.getKey());
        s.writeValue(out, value);
        return token.transform(out.toBytes(), true);
    }

    @SuppressWarnings("unchecked")
    private static <T> T decode(Token token, byte[] sealed, ObjectDomain owner) {
        if (sealed == null)
            return null;
        if (token == null)
            throw new HydratorException("no token");
        ObjectDomain domain = owner != null ? owner : token.getDomain();
        Input in = new Input(domain, token.transform(sealed, false));
        Session session = domain.getHydrators().getSession();
        Serializer<?> s = session.lookup(in.readShort());
        if (s == null)
            throw new HydratorException("unknown sealed type");
        return (T) s.readValue(in);
    }

    /**
     * Writes the token's key and the sealed bytes.
     */
    static class StringCodec extends Serializer<StringCodecs<Object>> {

        StringCodec() {
            setMode(ReferenceMode.VALUE);
            setType(StringCodecs.class);
        }

        @Override
        public void write(ObjectWriter out, StringCodecs<Object> holder) {
            if (holder == null || holder.released) {
                out.writeInt(-1);
                return;
            }
            if (replicating()) {
                // A replication names the token by its UUID: its local key means nothing to the peer.
                out.writeInt(1);
                if (holder.token == null && holder.tokenId != null)
                    HydratorRegistry.uuidHydrator.write(out, holder.tokenId);
                else
                    getSession().findSerializer(ObjectDomain.Ref.class).writeValue(out, holder.token == null ? null : ObjectDomain.refOf(holder.token));
            } else if (holder.token == null && holder.tokenId != null) {
                // kept in a file, the token this side lacks keeps its name too (-2 and the UUID)
                out.writeInt(-2);
                HydratorRegistry.uuidHydrator.write(out, holder.tokenId);
            } else
                out.writeInt(holder.token == null ? 0 : holder.token.getKey());
            out.writeBytes(holder.sealedBytes());
        }

        @Override
        protected StringCodecs<Object> read(Input in) {
            int key = in.readInt();
            if (key < 0 && key != -2)
                return null;
            Token token = null;
            UUID id = null;
            if (replicating() || key == -2) {
                // a token the peer does not have (a device's own key) keeps its name, so the sealed
                // bytes go on under it and open again where the token is
                id = HydratorRegistry.uuidHydrator.readValue(in);
                int known = in.domain.keyOf(id);
                token = known > 0 ? in.domain.<Token>refTo(known).get() : null;
            } else if (key != 0 && in.domain != null)
                token = in.domain.<Token>refTo(key).get();
            byte[] sealed = in.readBytes();
            StringCodecs<Object> holder = new StringCodecs<Object>(token, sealed, in.domain);
            holder.tokenId = token == null ? id : null;
            return holder;
        }

        private boolean replicating() {
            return getSession() != null && getSession().usesReferences();
        }
    }
}
