package app.hydrate;

import android.util.Log;

import app.hydrate.ObjectDomain.Ref;
import lombok.SneakyThrows;
import util.core.ArrayUtil;
import util.core.StreamException;
import core.app.hydrate.annotations.Tracked;

/**
 * This class provides buffered stream data.
 * <p>
 * The stream may be filled during initialization or later from partial
 * source streams. A basic checksum is computed during filling. The loading
 * process can be cancelled at any time.
 * <p>
 * File streams are stored as value elements so they should be serializable
 * internally without relying on other objects.
 */
public class CachedStream extends BaseStream implements Releasable {
    
    /**
     * Supplies the external storage used for large streams instead of in-memory data blocks.
     */
    public interface ChunkProvider {
        /**
         * Receives the 31 byte checksum mask so that the provider can update it while it copies
         * the source.
         */
        int readInto(final CachedStream cs, final InputSource source, final byte[] checksum);
        
        int fill(final CachedStream cs, final boolean force);
        
        ByteSource openStream(CachedStream stream);
    }
    
    /**
     * Each stream is written as a leading state code. -2 stands for null, -1 for a chunk-only
     * stream, and -3 for a filling stream whose block count follows the length. Any other negative
     * value is a special state followed by length, block size and mask.
     */
    static class CachedStreamSerializer extends Serializer<CachedStream>
    {
        private Serializer<Object> elementSerializer;
        
        CachedStreamSerializer()
        {
            setMode(ReferenceMode.REFERENCE);
            setType(CachedStream.class);
        }
        
        private void initSerializer()
        {
            if (elementSerializer==null) {
                elementSerializer=(Serializer<Object>) session.findSerializer(ObjectDomain.Ref.class);
            }
        }
        
        /**
         * Nothing is written while HydratorLookup.lockDepth is positive, so the reader has to skip
         * its count in the same situation to stay aligned.
         */
        private void writeChunks(final ObjectWriter writer,
                final WrappedList<BaseStream> chunks) {
            if (HydratorLookup.lockDepth>0) return;
            int c=0;
            if (chunks!=null) {
                c=chunks.size();
            }
            writer.writeInt(c);
            for (int i=0; i<c; i++) {
                Object o=chunks.get(i);
                elementSerializer.write(writer, o);
            }
        }
        
        /**
         * A null list is written as -1 so that readBlocks can give back null instead of an empty
         * list. In checkReady, null blocks mark a ready stream whose data sits with a provider.
         */
        private void writeBlocks(final ObjectWriter writer,
                final TypedList<ObjectDomain.Ref<ByteArrayValue>> blocks) {
            if (HydratorLookup.lockDepth>0) return;
            int c=-1;
            if (blocks!=null) {
                c=blocks.size();
            }
            writer.writeInt(c);
            for (int i=0; i<c; i++) {
                Object o=blocks.get(i);
                elementSerializer.write(writer, o);
            }
        }
        
        @Override
        public void write(final ObjectWriter writer,
                CachedStream stream) {
            initSerializer();
            if (stream==null) {
                writer.writeInt(-2);
                return;
            }
            // Non-negative states are block counts. They collapse to the -3 marker here so that
            // the real count can be written after the length without being mistaken for a special
            // code.
            int s=stream.state;
            if (s>=0) {
                s=-3;
            }
            switch (s) {
            case -2:
                writer.writeInt(s);
                break;
            case -1:
                writer.writeInt(s);
                writeChunks(writer, stream.chunks);
                break;
            default:
                // When lockDepth is positive the state code and block count are left out.
                // readObject has to run under the same lockDepth to parse this layout.
                if (HydratorLookup.lockDepth<1) {
                    writer.writeInt(s);
                    writer.writeInt(stream.length);
                    if (s==-3) {
                        writer.writeInt(stream.state);
                    }
                    writer.writeInt(stream.blockSize);
                    writer.writeBytes(stream.data);
                }
                else {
                    writer.writeInt(stream.length);
                    writer.writeInt(stream.blockSize);
                    writer.writeBytes(stream.data);
                }
                writeBlocks(writer, stream.blocks);
                writeChunks(writer, stream.chunks);
                break;
            }
        }
        
        /**
         * While locked, the existing chunk list is kept and no count is consumed, which mirrors
         * writeChunks.
         */
        private WrappedList<BaseStream> readChunks(final Input input,
                WrappedList<BaseStream> orig) {
            if (HydratorLookup.lockDepth>0) {
                if (orig==null) {
                    orig=new WrappedList<BaseStream>();
                }
                return orig;
            }
            final WrappedList<BaseStream> chunks=new WrappedList<BaseStream>();
            int c=input.readInt();
            for (int i=0; i<c; i++) {
                Object o=elementSerializer.read(input);
                ObjectDomain.Ref<BaseStream> chunk=(ObjectDomain.Ref<BaseStream>)o;
                chunks.addWrapper(chunk);
            }
            return chunks;
        }
        
        private TypedList<ObjectDomain.Ref<ByteArrayValue>> readBlocks(final Input input,
                final TypedList<ObjectDomain.Ref<ByteArrayValue>> orig) {
            if (HydratorLookup.lockDepth>0) {
                return orig;
            }
            int c=input.readInt();
            if (c<0) return null;
            TypedList<ObjectDomain.Ref<ByteArrayValue>> blocks=
                new TypedList<ObjectDomain.Ref<ByteArrayValue>>();
            for (int i=0; i<c; i++) {
                blocks.add((ObjectDomain.Ref<ByteArrayValue>)elementSerializer.read(input));
            }
            return blocks;
        }
        
        /**
         * Sets up a chunk-only stream: unknown length (-1), an empty block list and a zeroed mask.
         */
        private void resetState(CachedStream create) {
            create.blocks=new TypedList<ObjectDomain.Ref<ByteArrayValue>>();
            create.data=new byte[31];
            create.length=-1;
            create.state=-1;
        }
        
        @Override
        protected void readInto(final Input input,
                CachedStream create) {
            initSerializer();
            int c=input.readInt();
            switch (c) {
            case -1:
                resetState(create);
                create.chunks=readChunks(input, create.chunks);
                break;
            case -2:
                resetState(create);
                create.chunks=new WrappedList<BaseStream>();
                break;
            default:
                // A non-negative leading value can only come from the locked layout, where the
                // length is written first. It is read as the length of a ready stream.
                if (HydratorLookup.lockDepth<1) {
                    if (c>=0) {
                        create.length=c;
                        create.state=-4;
                    }
                    else {
                        create.length=input.readInt();
                        if (c==-3) {
                            // The real block count comes after the length for the -3 marker. Any
                            // other negative code is itself the state.
                            c=input.readInt();
                        }
                        create.state=c;
                    }
                    create.blockSize=input.readInt();
                    // The mask always has 31 bytes, matching the byte[31] allocated elsewhere.
                    // writeBytes has to emit exactly that many bytes.
                    create.data=input.readBytes();
                } else {
                    create.length=c;
                    create.blockSize=input.readInt();
                    create.data=input.readBytes();
                }
                create.blocks=readBlocks(input, create.blocks);
                create.chunks=readChunks(input, create.chunks);
                break;
            }
        }
        
        @Override
        protected CachedStream create(final Input input) {
            return new CachedStream(input.context);
        }
        
    }
    
    /**
     * Checksum mask of the stored bytes.
     */
    private byte[] data;
    
    /**
     * Values >= 0 count the data blocks stored while the stream is filling.
     * Following special states exist:
     * <p>
     * -1 The stream only holds a list of referenced chunks.
     * <p>
     * -4 The stream is ready.
     * <p>
     * -5 The stream is loading.
     * <p>
     * -6 The stream is cancelled.
     * <p>
     * -7 The stream is closed and cannot be used for reading anymore.
     */
    private int state;
    
    private int blockSize=524288;
    
    private int length;
    
    @Tracked
    private WrappedList<BaseStream> chunks;
    
    private TypedList<ObjectDomain.Ref<ByteArrayValue>> blocks;
    
    /**
     * Checks whether all data blocks are still present. Each block reference
     * is touched on the way.
     */
    public boolean areBlocksValid() {
        // A negative length marks a chunk-only stream, and null blocks mean the data is held by a
        // provider. Neither has blocks to check.
        if (length<0) return false;
        if (blocks==null) return false;
        boolean valid=true;
        // The loop does not stop at the first missing block, so every reference is touched.
        for (ObjectDomain.Ref<ByteArrayValue> ref : blocks) {
            ref.get();
            if (ObjectDomain.isEmptyRef(ref)) {
                valid=false;
            }
        }
        return valid;
    }

    /**
     * Closes a stream for both reading and writing. A loading stream is
     * cancelled first. Only a stream holding data blocks or a cancelled
     * stream can be closed.
     * 
     * @return True if the stream was closed.
     */
    public boolean close() {
        if (isLoading()) {
            cancel();
        }
        // Only a filling stream (a block count of zero or more) or a cancelled one can be closed.
        // Ready, loading and chunk-only streams stay open.
        if (state<0&&!isCancelled()) {
            return false;
        }
        state=-7;
        touch();
        return true;
    }

    /**
     * The stream is ready.
     */
    public boolean isReady() {
        return state==-4;
    }
    
    /**
     * Interrupts this stream.
     * 
     * @return True if the stream was actually interrupted.
     */
    public boolean cancel() {
        if (!isLoading()) {
            return false;
        }
        state=-6;
        touch();
        // Cancelling drops all stored blocks, so the buffered byte count of a cancelled stream is
        // always 0.
        if (blocks!=null) {
            for (final ObjectDomain.Ref<ByteArrayValue> ref : blocks) {
                ref.release((byte) 3);
            }
            blocks.clear();
        }
        ObjectDomain domain=getDomain();
        if (domain!=null) {
            domain.onEvict(this);
        }
        return true;
    }
    
    /**
     * Marks a ready stream as loading.
     */
    public void startLoading() {
        if (state!=-4) return;
        state=-5;
        touch();
    }
    
    @Override
    public void release() {
        ChunkProvider provider;
        // Buffered data with no local blocks is handed to the provider before the block references
        // are marked, so pending bytes get flushed.
        if (hasPendingData()) {
            provider=getProvider();
            if (provider!=null) {
                provider.fill(this, false);
            }
        }
        if (blocks!=null) {
            for (final ObjectDomain.Ref<ByteArrayValue> ref : blocks) {
                ref.release((byte) 3);
            }
        }
        super.release((byte) 3);
    }
    
    /**
     * @return True if the length is unknown or the stream is ready.
     */
    public boolean canRead() {
        // A length below 1 means unknown, and such a stream may still take input in any state.
        return length<1||state==-4;
    }
    
    /**
     * @return True if the stream is cancelled or holds data blocks.
     */
    public boolean isAvailable() {
        switch (state) {
        case -6:
            return true;
        default:
            return state>=0;
        }
    }
    
    /**
     * The stream is cancelled.
     */
    public boolean isCancelled() {
        return state==-6;
    }
    
    /**
     * The stream is still loading.
     */
    public boolean isLoading() {
        return state==-5;
    }
    
    /**
     * The stream is closed.
     */
    public boolean isClosed() {
        return state==-7;
    }
    
    /**
     * The stream is ready or loading.
     */
    public boolean isComplete() {
        return state==-4||state==-5;
    }

    /**
     * Verifies the stream to finally get a ready state.
     */
    public void checkReady() {
        // Ready and loading streams, and streams of unknown or zero length, need no check.
        if (length<=0||isComplete()) {
            return;
        }
        ChunkProvider provider=getProvider();
        if (provider==null) return;
        final ByteSource source=provider.openStream(this);
        if (source==null) return;
        // The provider holds at least the expected length. From then on local blocks are not
        // needed and are dropped.
        if (source.getLength()>=length) {
            state=-4;
            if (blocks!=null) {
                for (final ObjectDomain.Ref<ByteArrayValue> ref : blocks) {
                    ref.release((byte) 3);
                }
            }
            blocks=null;
            touch();
        }
    }
    
    private ChunkProvider getProvider() {
        final ObjectDomain domain=getDomain();
        if (domain==null) return null;
        return domain.getDefaultHandle();
    }
    
    private boolean hasBlocks() {
        return blocks!=null&&blocks.size()>0;
    }
    
    /**
     * @return The total length of the stream.
     */
    public int getLength() {
        return length;
    }
    
    /**
     * Number of blocks still to be filled. When the block size is unknown the
     * number of remaining blocks is unknown too.
     */
    public int getRemaining() {
        // Filling states keep the number of stored blocks in state. With a length of 10 and a
        // block size of 4 there are 3 blocks, so a state of 1 leaves 2.
        if (getState()<0) return 0;
        if (blockSize>0) {
            return getBlockCount()-getState();
        }
        return 0;
    }
    
    public int getState() {
        // Loading is reported as ready and cancelled as zero stored blocks.
        switch (state) {
        case -6:
            return 0;
        case -5:
        case -4:
            return -4;
        }
        return state;
    }
    
    public int getChunkCount() {
        return chunks.size();
    }
    
    /**
     * Buffered amount of data.
     */
    public int getBufferedBytes() {
        // The product assumes every stored block is full. In a filling state a partial last block
        // makes this exceed the real byte count.
        if (state>=0) return state*blockSize;
        if (isComplete()) return length;
        return 0;//unknown;
    }
    
    public boolean hasPendingData() {
        // Bytes are counted but no local block exists, so the data lives with the provider.
        return getBufferedBytes()>0&&!hasBlocks();
    }
    
    /**
     * Expected total amount of blocks. When the block size or the length is
     * unknown the number of blocks is unknown too.
     */
    public int getBlockCount() {
        // Rounds up. A length of 1000000 with a block size of 524288 gives 2 blocks.
        if (blockSize>0&&length>0) {
            int blocks=length/blockSize;
            final int rem=length%blockSize;
            if (rem>0) blocks++;
            return blocks;
        }
        return 0;
    }
    
    public int getBlockSize() {
        return blockSize;
    }
    
    public ByteSource openStream() {
        // An incomplete stream reads as empty instead of failing.
        if (!isComplete()) {
            return new EmptyByteSource();
        }
        // Null is returned when the data sits with a provider but none can be reached.
        if (hasPendingData()) {
            ChunkProvider provider=getProvider();
            if (provider!=null) {
                return provider.openStream(this);
            }
            return null;
        }
        return new CachedStreamReader();
    }
    
    /**
     * Each block is pinned only after it has been added and folded into the checksum. The loop
     * depends on the source ending after length bytes.
     */
    private void fillBlocks(final SeekableSource in)
            throws StreamException {
        int remaining=length;
        blocks=new TypedList<ObjectDomain.Ref<ByteArrayValue>>();
        int checksum=0;
        while (remaining>0) {
            final byte[] b=Streams.readAll(new Streams.WindowStream(in, blockSize));
            remaining-=b.length;
            ByteArrayValue block=new ByteArrayValue(getDomain(), b);
            blocks.add(ObjectDomain.refOf(block));
            checksum=ArrayUtil.xorChecksum(b, data, checksum);
            block.setPinned(true);
        }
    }
    
    /**
     * Attach a stream to this stream unless it is attached already.
     * 
     * @param <P> Type of chunk.
     * @param chunk Chunk to store.
     */
    public <P extends BaseStream> void attachChunk(final ObjectDomain.Ref<P> chunk) {
        if (ObjectDomain.isEmptyRef(chunk)) {
            return;
        }
        // A chunk from another domain is ignored, because its id could not be resolved here.
        if (chunk.getDomain()!=getDomain()) {
            return;
        }
        // The reference is rebuilt in this domain as a BaseStream reference so that contains()
        // compares like with like.
        final ObjectDomain.Ref<BaseStream> ref=chunk.getDomain().refTo(chunk.getKey());
        if (!chunks.contains(ref)) {
            chunks.addWrapper(ref);
        }
        else {
            return;
        }
        touch();
    }
    
    private void load(final SeekableSource in)
            throws StreamException {
        length=in.getLength();
        this.state=-4;
        data=new byte[31];
        final ChunkProvider provider=getProvider();
        // At 524288 bytes or more a provider stores the data when one is available. Smaller
        // sources, or a missing provider, go into in-memory blocks.
        if (provider!=null&&length>=524288) {
            try {
                provider.readInto(this, new Inputs.SeekableSourceInput(in), data);
            } catch (Exception e) {
                Log.e("Bida", "StreamProvider", e);
                throw StreamException.wrap(e);
            }
        }
        else {
            fillBlocks(in);
        }
    }
    

    protected CachedStream(Context3 context)
    {
        super(context, true);
    }
    
    /**
     * @param domain Owning domain.
     * @param length Expected length; above 524288 bytes no blocks are prepared.
     * @param blockSize Size of a block
     */
    public CachedStream(ObjectDomain domain, int length, int blockSize) {
        super(domain, true);
        // The expected length is not stored. The
        // length argument only decides whether a block list is prepared.
        this.length=0;
        if (blockSize<=0) {
            this.blockSize=524288;
        }
        else {
            this.blockSize=blockSize;
        }
        chunks=new WrappedList<BaseStream>();
        if (length>524288) {
            //prepare stream writing
            blocks=null;
        }
        else {
            blocks=new TypedList<Ref<ByteArrayValue>>();
        }
        final int size=this.blockSize;
        reset();
        this.blockSize=size;
    }
    
    /**
     * @param source Source stream to load directly into blocks or null.
     * @param blockSize Size of a block
     */
    public CachedStream(ObjectDomain domain, SeekableSource source, int blockSize) {
        super(domain, true);
        if (blockSize>0) {
            this.blockSize=blockSize;
        }
        else {
            this.blockSize=524288;
        }
        if (source!=null) 
        {
            chunks=new WrappedList<BaseStream>();
            length=source.getLength();
            try {
                // load() replaces length again. When it fails, reset() turns the stream into an
                // empty ready stream.
                load(source);
            }
            catch (StreamException e) {
                reset();
            }
        }
        else
        {
            reset();
        }
    }

    /**
     * Makes sure the chunk list exists after the object has been read.
     */
    @Override
    protected void onLoaded() {
        if (chunks==null) {
            chunks=new WrappedList<BaseStream>();
        }
    }
    
    /**
     * Referenced blocks are marked with state 3 before they are cleared, in the same way as in
     * cancel() and release().
     */
    private void reset() {
        length=0;
        blockSize=0;
        this.state=-4;
        if (blocks!=null) {
            for (final ObjectDomain.Ref<ByteArrayValue> block : blocks) {
                block.release((byte) 3);
            }
            blocks.clear();
        }
        if (chunks==null) {
            chunks=new WrappedList<BaseStream>();
        }
        data=new byte[31];
    }

    /**
     * Reads the source into data blocks of the configured block size. A
     * partially filled last block is continued first. The checksum is
     * updated with every new byte.
     *     
     * @param source Not null providing bytes.
     * @param checkLength When true a read failure after some new bytes still
     * stores the partial block before the failure is rethrown.
     */
    @SneakyThrows
    private void readInto(final InputSource source, final boolean checkLength) {
        int l=0;
        if (blockSize<=0) {
            blockSize=524288;
        }
        byte[] block=new byte[blockSize];
        StreamException exc=null;
        // The first byte offset comes from the buffered count, corrected for a partial last block.
        int offset=getBufferedBytes();
        if (state>=0&&hasBlocks()) {
            final ByteArrayValue last=ObjectDomain.resolve(blocks.get(blocks.size()-1));
            if (last!=null) {
                offset-=blockSize-last.getBytes().length;
            }
        }
        if (blocks==null) {
            blocks=new TypedList<Ref<ByteArrayValue>>();
        }
        ObjectDomain.Ref<ByteArrayValue> lastRef;
        int dataOffset;
        // A partial last block is copied into the buffer and later replaced, so a block is never
        // split across two block entries. dataOffset marks where the new bytes begin.
        if (offset>0&&offset%blockSize>0) {
            lastRef=blocks.get(blocks.size()-1);
            final ByteArrayValue byteArray=ObjectDomain.resolve(lastRef);
            if (byteArray==null) {
                throw new StreamException("inconsistant data");
            }
            final byte[] bytes=byteArray.getBytes();
            ArrayUtil.copy(bytes, 0,
                    block, 0, bytes.length);
            l=bytes.length;
            dataOffset=l;
        }
        else {
            //this is probably the first block
            lastRef=null;
            dataOffset=0;
        }
        boolean eof=false;
        //bytes in total
        int c=offset;
        
        while (!eof) {
            while (l<blockSize) {
                final int r=blockSize-l;
                int i=0;
                try {
                    i=source.read(block, l, r);
                }
                catch (StreamException e) {
                    // With checkLength, a failure after some new bytes falls through to store the
                    // partial block and then rethrows. A failure with no new bytes rethrows at
                    // once.
                    if (!checkLength) {
                        throw e;
                    }
                    exc=e;
                    if (l<1) throw e;
                    if (lastRef!=null&&l<=dataOffset) {
                        //no new bytes for the continued block
                        throw e;
                    }
                    break;
                }
                // A negative read means the end of the source. A read of 0 makes the inner loop
                // try again.
                if (i<0) {
                    //end reached
                    eof=true;
                    break;
                }
                l+=i;
                if (l>blockSize) throw new StreamException();
            }
            if (l<1) {
                return;
            }
            //trim the array to the bytes read
            byte[] target=l<blockSize?
                    ArrayUtil.copyRange(block, 0, l) :
                    block;
            ByteArrayValue nblock;
            if (lastRef!=null) {
                //fill up
                c+=l-dataOffset;
                // The continued block is removed from the list and replaced by the enlarged copy.
                // Only the new bytes count toward c.
                lastRef.release((byte) 3);
                blocks.remove(blocks.size()-1);
            }
            else {
                c+=l;
            }
            nblock=new ByteArrayValue(getDomain(), target);
            
            Ref<ByteArrayValue> ref=ObjectDomain.refOf(nblock);
            blocks.add(ref);
            touch();
            
            //update checksum
            for (int i=dataOffset; i<target.length; i++) {
                data[offset%31]^=target[i];
                ++offset;
            }
            nblock.setPinned(true);

            length=Math.max(c, length);
            // The stream becomes ready once the byte count reaches the length. Until then state
            // holds the number of blocks.
            state=c>=length?-4:blocks.size();
            lastRef=null;
            dataOffset=0;
            l=0;
            if (exc!=null) {
                //not ready though
                throw exc;
            }
        }
    }
    
    /**
     * Tries to continue loading a partial stream from another source.
     * 
     * @param in Supplies the bytes.
     * @return True if the stream is allowed to read.
     * @throws StreamException When no provider is available for a stream of
     * known length or reading fails.
     */
    public boolean loadFrom(final InputSource in)
            throws StreamException {
        if (in==null) return false;
        if (!canRead()) return false;
        ChunkProvider provider=null;
        // With an unknown length a provider is used only when no block list exists. With a known
        // length but no blocks, a provider is required.
        if (length<1) {//unknown length
            if (blocks==null)
                provider=getProvider();
        }
        else {
            if (!hasBlocks()) {
                provider=getProvider();
                if (provider==null) {
                    throw new StreamException("provider");
                }
            }
        }
        if (provider!=null) {
            // The provider returns the new length. A positive length marks the stream as ready.
            length=provider.readInto(this, in, data);
            if (length>0) {
                state=-4;
            }
            touch();
        }
        else {
            readInto(in, true);
        }
        return true;
    }
    
    /**
     * Tries to load the file from a byte array directly.
     * If a provider for an external data source is available
     * it is used instead.
     * @param bytes Bytes to load.
     * @return True if the bytes were accepted.
     */
    public boolean loadBytes(final byte[] bytes)
            throws StreamException {
        if (bytes==null||bytes.length<1) return false;
        // This is getState(), so loading counts as ready (-4) and is rejected, while a cancelled
        // stream counts as 0 and is accepted.
        final int state=getState();
        if (state<0) return false;//not allowed
        ChunkProvider provider=null;
        if (state<1) {
            if (length>=524288)
                provider=getProvider();
        }
        else {
            if (!hasBlocks()) {
                provider=getProvider();
                if (provider==null) {
                    throw new StreamException("provider");
                }
            }
        }
        if (provider!=null) {
            final int newLength=provider.readInto(this,
                    new Inputs.ByteArrayInput(bytes, false), data);
            // For example, 600000 of 1000000 bytes with a block size of 524288 gives a state of 1.
            this.state=newLength>=this.length?-4:newLength/blockSize;
            touch();
        }
        else {
            readInto(new Inputs.ByteArrayInput(bytes, false), true);
        }
        return true;
    }
    
    /**
     * Applies the (validation) data mask to another 8 bit array.
     * 
     * @return The new checksum of the array.
     */
    public int applyMask(final byte[] target, int checksum) {
        return ArrayUtil.xorChecksum(data, target, checksum);
    }
    
    /**
     * Removes a chunk from this stream.
     * 
     * @param chunk The chunk to remove.
     */
    public void removeChunk(final BaseStream chunk) {
        chunks.remove(chunk);
        chunks.prune(true);
    }
    
    public ObjectDomain.Ref<BaseStream> takeFirstChunk() {
        chunks.prune(true);
        if (chunks.size()<1) return null;
        return chunks.canRemove(0);
    }
    
    /**
     * Attach a streamable chunk to a stream.
     * 
     * @param chunk The stream to upload data.
     */
    public void releaseChunk(final BaseStream chunk) {
        if (chunk==null) return;
        attachChunk(ObjectDomain.refOf(chunk));
    }

    @Deprecated
    private class CachedStreamReader implements ByteSource {
        private int chunkIndex=0;
        private int position;
        private ByteSource currentSource;
        private int chunkStart;

        @Override
        public int read(final byte[] b, int offset, int l)
        throws StreamException { 
            int r=0;
            // A block that reads 0 bytes without being exhausted keeps this loop spinning. Each
            // block source has to make progress until its remaining count reaches zero.
            while (l>0) {
                if (currentSource==null) {
                    if (chunkIndex>=blocks.size()) {
                        return r;
                    }
                    currentSource=
                            ObjectDomain.openSnapshot(blocks.get(chunkIndex++));
                    if (currentSource==null) throw new StreamException();
                    chunkStart=position;
                }
                final int i=currentSource.read(b, offset, l);
                l-=i;
                offset+=i;
                position+=i;
                r+=i;
                //cannot read more
                if (Streams.remaining(
                        (SeekableSource)currentSource)<=0) {
                    currentSource=null;
                }
            }
            return r;
        }

        @Override
        public int getLength() {
            return length;
        }
        
        private int reset() {
            chunkIndex=0;
            currentSource=null;
            chunkStart=0;
            position=0;
            return 0;
        }
        
        private int seekForward(final int l) throws StreamException {
            int length;
            for (;;) {
                currentSource=null;
                chunkStart=position;
                if (chunkIndex>=blocks.size()) {
                    return position;
                }
                currentSource=
                        ObjectDomain.openSnapshot(blocks.get(chunkIndex++));
                if (currentSource==null) throw new StreamException();
                length=((SeekableSource)currentSource).getLength();
                if (l<chunkStart+length) {
                    return seekInChunk(l);
                }
                position+=length;
            }
        }
        
        private int seekInChunk(final int l)
        throws StreamException {
            position=chunkStart+currentSource.seek(l-chunkStart);
            return position;
        }
        
        private int seekBackward(final int l)
        throws StreamException {
            int length;
            for (;;) {
                currentSource=null;
                position=chunkStart;
                // Before the second block there is nothing to step back over, so the search
                // restarts from the beginning.
                if (chunkIndex<2) {
                    return seekFromStart(l);
                }
                currentSource=
                        ObjectDomain.openSnapshot(blocks.get(chunkIndex-2));
                if (currentSource==null) throw new StreamException();
                --chunkIndex;
                length=((SeekableSource)currentSource).getLength();
                chunkStart-=length;
                //target lies in the previous chunk
                if (l>=(position=chunkStart)) {
                    return seekInChunk(l);
                }
            }
        }
        private int seekFromStart(final int l)
        throws StreamException {
            reset();
            return seekForward(l);
        }
        
        @Override
        public int seek(final int l) throws StreamException {
            if (position==l) return position;
            if (l<=0) {
                return reset();
            }
            //skip to end
            if (l>=length) {
                currentSource=null;
                chunkIndex=blocks.size();
                position=length;
                // Stores -1 when blocks exist, which makes a later seek without an open block
                // restart from the beginning.
                chunkStart=chunkIndex>0?-1 : 0;
                return position;
            }
            //a chunk is open
            if (currentSource!=null) {
                final int chunkLength;
                if (l<chunkStart) {
                    // A target in the upper half before the open block walks backward. A lower
                    // target is found more cheaply from the start.
                    if (l>chunkStart/2) {
                        return seekBackward(l);
                    }
                    return seekFromStart(l);
                }
                chunkLength=((SeekableSource)
                        currentSource).getLength();
                if (l<chunkStart+chunkLength) {
                    return seekInChunk(l);
                }
                //skip current chunk
                currentSource=null;
                position=chunkStart+chunkLength;
                return seekForward(l);
            }
            
            // Without an open block the start of the last block is only known when it is positive.
            if (chunkIndex<=0||chunkStart<=0) {
                //there is no start
                return seekFromStart(l);
            }
            if (position<=chunkStart) {
                return seekFromStart(l);
            }
            if (l>position) {
                return seekForward(l);
            }
            
            //seek lower chunk
            if (l>chunkStart) {
                //prev chunk
                currentSource=
                            ObjectDomain.openSnapshot(blocks.get(chunkIndex-1));
                if (currentSource==null) throw new StreamException();
                return seekInChunk(l);
            }
            //target lies before the last chunk
            if (l>chunkStart/2) {
                return seekBackward(l);
            }
            return seekFromStart(l);
        }

        @Override
        public int getPosition() {
            return position;
        }
    }
    
}
