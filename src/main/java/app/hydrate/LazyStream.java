package app.hydrate;

import java.util.UUID;

import util.core.StreamException;

/**
 * A stream whose bytes sit in a CachedStream chunk, coded with a token, and are read only when
 * asked for. The channel is the stream that it was received through.
 */
public class LazyStream extends BaseStream {

    private UUID id;
    private int length;
    private ObjectDomain.Ref<CachedStream> chunkRef;
    private ObjectDomain.Ref<Token> tokenRef;
    private ObjectDomain.Ref<CachedStream> channelRef;
    private boolean committed;

    public LazyStream(ObjectDomain domain, CachedStream chunk, Token token, int length) {
        super(domain, true);
        this.id = UUID.randomUUID();
        this.length = length;
        this.chunkRef = ObjectDomain.refOf(chunk);
        this.tokenRef = ObjectDomain.refOf(token);
    }

    protected LazyStream(Context3 context) {
        super(context, true);
    }

    public UUID getId() {
        return id;
    }

    public int getLength() {
        return length;
    }

    public ObjectDomain.Ref<CachedStream> getChunkRef() {
        return chunkRef;
    }

    public ObjectDomain.Ref<Token> getTokenRef() {
        return tokenRef;
    }

    public Token getToken() {
        return ObjectDomain.resolve(tokenRef);
    }

    public ObjectDomain.Ref<CachedStream> getChannelRef() {
        return channelRef;
    }

    public boolean isCommitted() {
        return committed;
    }

    /**
     * Marks the bytes as complete, so that readers take them as they are.
     */
    public void commit() {
        if (committed)
            return;
        committed = true;
        touch();
    }

    /**
     * Drops the link to the channel that the stream came through.
     */
    public void detach() {
        if (channelRef == null)
            return;
        channelRef = null;
        touch();
    }

    /**
     * The decoded bytes as a source; null while the chunk is not there.
     */
    public SeekableSource getData() {
        CachedStream chunk = ObjectDomain.resolve(chunkRef);
        if (chunk == null)
            return null;
        ByteSource raw = chunk.openStream();
        if (raw == null)
            return null;
        SeekableSource source = new DelegatingStream(raw);
        Token token = getToken();
        return token == null ? source : token.wrap(source, false);
    }

    /**
     * All decoded bytes, or null while they are not there.
     */
    public byte[] getBytes() {
        SeekableSource data = getData();
        if (data == null)
            return null;
        try {
            return Streams.readAll(data);
        } catch (StreamException ex) {
            throw new HydratorException("read", ex);
        }
    }

    static class LazyStreamSerializer extends Serializer<LazyStream> {

        private final Serializer<ObjectDomain.Ref<BaseStream>> refs = ObjectDomain.entryHydrator;

        LazyStreamSerializer() {
            setMode(ReferenceMode.REFERENCE);
            setType(LazyStream.class);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void write(ObjectWriter out, LazyStream stream) {
            HydratorRegistry.uuidHydrator.write(out, stream.id);
            out.writeInt(stream.length);
            out.writeByte((byte) (stream.committed ? 1 : 0));
            refs.write(out, (ObjectDomain.Ref) stream.chunkRef);
            refs.write(out, (ObjectDomain.Ref) stream.tokenRef);
            refs.write(out, (ObjectDomain.Ref) stream.channelRef);
        }

        @Override
        protected LazyStream create(Input in) {
            return new LazyStream(in.context);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        protected void read(Input in, LazyStream stream) {
            stream.id = HydratorRegistry.uuidHydrator.readValue(in);
            stream.length = in.readInt();
            stream.committed = in.readByte() != 0;
            stream.chunkRef = (ObjectDomain.Ref) refs.readValue(in);
            stream.tokenRef = (ObjectDomain.Ref) refs.readValue(in);
            stream.channelRef = (ObjectDomain.Ref) refs.readValue(in);
        }
    }
}
