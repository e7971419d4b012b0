/*
 * Stores numbered byte records in one random-access file. Each record is a chain of blocks, a
 * multi-level index maps a record number to the offset of its first block, and a free list tracks
 * reusable space, spilling to segments on disk when it grows long. Record calls from the base
 * class go through the current layer: the base layer rewrites chains and index entries in place,
 * while a pending layer installed by readHeader and resetLayer stages writes in space past the
 * committed end or freed within that layer. Popping the pending layer, which writeHeader and
 * flushPending do, commits staged offsets and freed space into the index and free list, after
 * which writeHeader saves the free list and writes the header fields from offset 8.
 */
package app.hydrate;

import android.util.SparseArray;

import util.func.AttachCallback;
import util.core.StreamException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BlockFileStore extends StoreBase {

  /**
   * First byte past the used space, where new extents are appended when the free list has no fit.
   * 52 is where the header fields end: writeHeader writes 4+8+8+4+8+8+4 = 44 bytes from offset 8.
   */
  private long endOffset = 52;
  /**
   * Maps record numbers to first-block offsets; its root and entry count are kept in the header.
   */
  private BlockIndex blockIndex = new BlockIndex();
  /**
   * Free space of the committed file; its root, byte total and entry count are kept in the header.
   */
  private FreeListIndex freeList = new FreeListIndex();
  private BaseLayer baseLayer = new BaseLayer();
  /**
   * Receives every record call; it is baseLayer itself or a PendingLayer, and popPendingLayer
   * commits a pending one and switches back.
   */
  private BaseLayer layer = baseLayer;


  public BlockFileStore() {
    super(21308);
  }

  /**
   * Space requested for a new record of length data bytes: the data plus 8 bytes for the first
   * block's total-length and size fields, never below the minimal block. Examples: 10 gives 32,
   * 100 gives 108.
   */
  private static int paddedSize(int length) {
    if (length < 0) throw new IllegalArgumentException();
    return Math.max(length + 8, BLOCK_HEADER_SIZE);
  }

  /**
   * Rounds a request up to the minimal block size, so 0 gives 32 and 40 stays 40.
   */
  private static int minBlockSize(int length) {
    if (length < 0) throw new IllegalArgumentException();
    if (length <= BLOCK_HEADER_SIZE) return BLOCK_HEADER_SIZE;
    return length;
  }

  /**
   * Returns true only when a pending layer was replaced by the base layer and committed; with the
   * base layer installed it does nothing. The base layer is back in place before commit runs.
   */
  private boolean popPendingLayer() throws IOException {
    BaseLayer currentLayer = layer;
    BaseLayer baseLayer = this.baseLayer;
    if (currentLayer == baseLayer) return false;
    layer = baseLayer;
    currentLayer.commit();
    return true;
  }

  @Override
  protected void deleteRecord(int i) throws IOException {
    // Goes through the current layer, so with a pending layer installed the deletion is only
    // staged until commit.
    if (stream == null) throw new IOException();
    layer.deleteRecord(i);
  }

  @Override
  protected void readHeader() throws IOException {
    ensureOpen();
    // Reads the fields in the order writeHeader writes them: record count, file end, index root
    // and entry count, free-list root, free byte total and free entry count.
    setRecordCount(stream.readInt());
    endOffset = stream.readLong();
    long firstBlockOffset = stream.readLong();
    int blockCount = stream.readInt();
    blockIndex.setRoot(firstBlockOffset, blockCount);

    freeList.setRoot(stream.readLong());
    freeList.freeBytes = stream.readLong();
    freeList.count = stream.readInt();
    // Negative totals are rejected as a broken header.
    if (freeList.count < 0 || freeList.freeBytes < 0) throw new HydratorException("");

    // From here on, writes are staged until flushPending, resetLayer or writeHeader commits them.
    layer = new PendingLayer();
  }

  @Override
  protected long writeHeader() throws IOException {
    if (stream == null) throw new IOException();
    // Commits staged records first, so the index and free list saved below include them.
    popPendingLayer();

    // saveRoot runs before any field is written because it can still move endOffset, by reclaiming
    // free space at the end of the file or by appending segments there.
    long freeListRoot = freeList.saveRoot();
    PositionedSource destination = stream;
    destination.seek(8);
    destination.writeInt(recordCount());
    destination.writeLong(endOffset);
    destination.writeLong(blockIndex.getRoot());
    destination.writeInt(blockIndex.getSize());
    destination.writeLong(freeListRoot);
    destination.writeLong(freeList.freeBytes);
    destination.writeInt(freeList.count);

    if (freeList.count < 0 || freeList.freeBytes < 0) throw new HydratorException("");
    return endOffset;
  }

  @Override
  protected boolean flushPending() throws IOException {
    // Returns whether a pending layer existed; unlike resetLayer it leaves the store on the base
    // layer afterwards.
    return popPendingLayer();
  }

  @Override
  protected void resetLayer() throws IOException {
    // Commits the current pending layer, if any, and starts an empty one whose endPos is the
    // just-committed endOffset.
    popPendingLayer();
    layer = new PendingLayer();
  }

  public static StoreBase openFile(String path) throws IOException {
    // Creates and initialises a new store when nothing exists at the path; otherwise opens the
    // existing file through the base class.
    File file = new File(path);
    if (!file.exists()) {
      StoreBase store = new BlockFileStore();
      store.setFile(path);
      store.create();
      return store;
    } else {
      return open(path);
    }
  }

  @Override
  protected void writeRecord(int i, byte[] bytes) throws IOException {
    ensureOpen();
    // Both layers treat a null array as a deletion.
    layer.writeRecord(i, bytes);
  }

  /**
   * Tries the free list first and otherwise appends at endOffset. With ensureMin false, a free
   * list of 1024 or more entries may hand back a block smaller than asked; appended space is never
   * below 32 bytes. Example: allocateExtent(10, false) with no fit returns Extent(endOffset, 32)
   * and moves endOffset up by 32.
   */
  private Extent allocateExtent(int length, boolean ensureMin) throws IOException {
    Extent extent = freeList.takeExtent(length, ensureMin);
    if (extent != null) return extent;
    extent = new Extent(endOffset, minBlockSize(length));
    endOffset += extent.length;
    return extent;
  }

  @Override
  protected boolean hasRecord(int i) throws IOException {
    if (stream == null) throw new IOException();
    return layer.hasRecord(i);
  }

  @Override
  protected byte[] readRecord(int i, int size) throws IOException {
    ensureOpen();
    return layer.readRecord(i, size);
  }

  @Override
  protected ByteSource openRecordStream(int startPos) throws IOException {
    ensureOpen();
    // Returns a stream that loads the record's chain on demand, or null when the record has no
    // chain.
    return layer.openRecordStream(startPos);
  }

  // smallest size of a block in the file
  private static final int BLOCK_HEADER_SIZE = 32;

  // bytes per entry of an index block
  private static final int BLOCK_ENTRY_SIZE = 8;
  /**
   * Each index block holds 1024 entries of 8 bytes, so index blocks are allocated as 8192-byte
   * extents.
   */
  private static final int BLOCK_KEY_SPACE = 1024; // 1024 keys per block used by BlockIndex
  /**
   * A record number is split into 10-bit groups, highest first; with two levels, 5000 goes to root
   * entry 5000 >> 10 = 4 and leaf entry 5000 & 1023 = 904.
   */
  private static final int BLOCK_KEY_BITS = 10; // index bits resolved by one level of BlockIndex

  // extents per free-list segment on disk
  private static final int FREE_LIST_SEGMENT_SIZE = 512;

  /**
   * A span of file bytes. On disk it takes 12 bytes, an 8-byte offset and a 4-byte length, so a
   * free-list segment of 512 extents plus an 8-byte link is 512 * 12 + 8 = 6152 bytes.
   */
  private static class Extent {

    public Extent(long o, int l) {
      offset = o;
      length = l;
    }

    /**
     * An offset of zero or less marks the end of a segment's entries and yields null, which stops
     * readChain.
     */
    static Extent read(PositionedSource source) throws IOException {
      long offset = source.readLong();
      int length = source.readInt();
      return (offset > 0 ? new Extent(offset, length) : null);
    }

    void write(PositionedSource target) throws IOException {
      target.writeLong(offset);
      target.writeInt(length);
    }

    /**
     * Grows this extent by an adjacent one on either side and reports whether it did; overlapping
     * or distant extents are not merged, and null counts as merged. Example: [100, len 32] with
     * [132, len 16] becomes [100, len 48]; with [68, len 32] it becomes [68, len 64].
     */
    public boolean merge(Extent newEx) {
      if (newEx == null) return true;
      if (newEx.offset == offset + length) {
        length += newEx.length;
      } else if (offset == newEx.offset + newEx.length) {
        offset = newEx.offset;
        length += newEx.length;
      } else return false;
      return true;
    }

    Extent copy() {
      return new Extent(offset, length);
    }

    public long offset;
    public int length;
  }

  // A chain of blocks in the file holding the data of one record.  The first
  // block starts with the total data length; each block stores its size and,
  // when the data continues, the offset of the next block.
  private class BlockChain {

    public final PositionedSource stream;
    /**
     * Current block offset.
     */
    public long position;
    /**
     * Reference to the next block or zero
     */
    public long nextPosition;
    /**
     * Full block span, including the header
     */
    public int size;
    /**
     * Length without the header of the current block
     */
    public int dataEnd;
    /**
     * Data length left from the current block on
     */
    public int length;
    /**
     * Total data length read from the first block, or -1 for no chain. While on the first block
     * length still equals it, and writeBlockHeader and computeLayout use that equality to decide
     * whether the 4-byte total is part of the header.
     */
    public int originalLength;
    /**
     * Data bytes stored in the current block
     */
    public int consumed;

    /**
     * Shares the store's stream, so every chain operation moves the same file position.
     */
    public BlockChain() {
      stream = BlockFileStore.this.stream;
    }

    /**
     * Reads the size field and, when the remaining data does not fit, the link to the next block;
     * offset counts header bytes already read, 4 on a first block and 0 otherwise. The stream is
     * left at the first data byte and the header size is returned. Example: a first block of size
     * 108 with length 100 gives dataEnd 108 - 4 - 4 = 100, no link and an 8-byte header; with
     * length 150 dataEnd drops to 92 and the header is 16 bytes.
     */
    private int readBlockHeader(int offset) throws IOException {
      int pos = offset;
      size = stream.readInt();
      if (size < BLOCK_HEADER_SIZE) throw new HydratorException("");
      dataEnd = size - offset - 4;
      pos += 4;
      if (dataEnd >= length) {
        nextPosition = 0;
        consumed = length;
      } else {
        dataEnd -= 8;
        pos += 8;
        nextPosition = stream.readLong();
        if (nextPosition <= 0) throw new HydratorException("");
        consumed = dataEnd;
      }
      return pos;
    }

    // positions at the first block of a chain and reads its header; returns the header size
    public int seekTo(long pos) throws IOException {
      // Position 0 stands for no chain: every field is cleared and length becomes -1.
      if (pos < 0) throw new HydratorException("position");
      position = pos;
      if (pos == 0) {
        nextPosition = 0;
        consumed = dataEnd = size = 0;
        length = originalLength = -1;
      } else {
        stream.seek(position);
        originalLength = stream.readInt();
        if (originalLength < 0) throw new HydratorException("dataLength");
        length = originalLength;
        return readBlockHeader(4);
      }
      return 0;
    }

    /**
     * Returns each visited block whole, header included, to the store's free list and moves on,
     * stopping after count blocks or at the chain end.
     */
    public void freeBlocks(int count) throws IOException {
      while (position > 0 && count-- > 0) {
        freeList.addFree(position, size);
        nextBlock();
      }
    }

    public void freeAll() throws IOException {
      freeBlocks(Integer.MAX_VALUE);
    }

    /**
     * Writes the layout readBlockHeader expects: the total length on the first block only, then
     * size, then the link only when there is a next block. The stream is left at the first data
     * byte, where writeBlockData continues.
     */
    public void writeBlockHeader() throws IOException {
      if (position <= 0) throw new HydratorException("");
      if (size < BLOCK_HEADER_SIZE) throw new HydratorException("");
      stream.seek(position);
      if (originalLength == length) {
        stream.writeInt(originalLength);
      }
      stream.writeInt(size);
      if (nextPosition > 0) {
        stream.writeLong(nextPosition);
      }
    }

    /**
     * Moves to nextPosition without reading, for writers about to lay out a block there;
     * nextPosition 0 leaves the chain ended.
     */
    public void advanceBlock() {
      if (nextPosition < 0) throw new HydratorException("");
      position = nextPosition;
      nextPosition = 0;
      length -= consumed;
      size = consumed = dataEnd = 0;
    }

    // find and read the next block in the chain; returns its header size
    public int nextBlock() throws IOException {
      length -= consumed;
      // Running out of chain with data still owed, or owing negative data, means the stored
      // lengths disagree.
      if (length < 0) throw new HydratorException("dataRestLength");
      if (nextPosition <= 0) {
        if (length > 0) throw new HydratorException("dataRestLength");
        position = 0;
        size = consumed = dataEnd = 0;
        return 0;
      }
      position = nextPosition;
      stream.seek(position);
      return readBlockHeader(0);
    }

    /**
     * Describes one fresh block that must hold all dataLen bytes after the 8-byte first-block
     * header; the pending layer uses it for the single block it allocates per record.
     */
    public BlockChain(Extent extent, int dataLen) {
      this();
      position = extent.offset;
      if (position <= 0) throw new HydratorException("");
      nextPosition = 0;
      size = extent.length;
      dataEnd = size - 8;
      if (dataEnd < dataLen) throw new HydratorException("");
      length = originalLength = consumed = dataLen;
    }

    /**
     * Data bytes that still need blocks after the current one; 0 on the last block.
     */
    public int remaining() {
      return length - consumed;
    }

    /**
     * Derives the current block's data space from size alone, for writing: 4 bytes for size, 4
     * more for the total on the first block, and 8 for a link when the data does not fit. Example:
     * a later block of size 64 with 100 bytes left gets dataEnd 64 - 4 - 8 = 52, so 52 bytes go
     * here and 48 continue.
     */
    public void computeLayout() {
      if (position <= 0) throw new HydratorException("blockPosition");
      if (size < BLOCK_HEADER_SIZE) throw new HydratorException("");
      dataEnd = size - 4;
      if (originalLength == length) dataEnd -= 4;
      if (dataEnd >= length) {
        consumed = length;
      } else {
        dataEnd -= 8;
        consumed = dataEnd;
      }
    }
  }

  // walks a chain from its first block and hands the data of each block to writeChunk
  private abstract class BlockWriter extends BlockChain {

    public BlockWriter(long pos) throws IOException {
      super();
      seekTo(pos);
    }

    /**
     * Copies min(size, total length) bytes in chunks of each block's consumed count. It does no
     * seeking of its own and relies on seekTo and nextBlock leaving the stream at each block's
     * data; a chain at position 0 returns before any buffer is allocated.
     */
    public void readData(int size) throws IOException {
      if (position <= 0) return;
      int rem = Math.min(size, originalLength);
      allocateBuffer(rem);
      if (rem <= 0) return;
      while (position > 0) {
        int n = Math.min(rem, consumed);
        writeChunk(stream, n);
        rem -= n;
        if (rem <= 0) break;
        nextBlock();
      }
    }

    protected abstract void writeChunk(PositionedSource target, int size) throws IOException;

    protected abstract void allocateBuffer(int size);
  }

  /**
   * Collects a record's bytes into one array sized by readData.
   */
  private class ByteBlockReader extends BlockWriter {

    private byte[] buffer;
    private int bufferPos;

    public ByteBlockReader(long pos) throws IOException {
      super(pos);
    }

    @Override
    protected void writeChunk(PositionedSource target, int size) throws IOException {
      target.readFully(buffer, bufferPos, size);
      bufferPos += size;
    }

    @Override
    protected void allocateBuffer(int size) {
      buffer = new byte[size];
      bufferPos = 0;
    }

    /**
     * The array holds fewer than size bytes when the record is shorter.
     */
    public byte[] readBytes(int size) throws IOException {
      readData(size);
      return buffer;
    }
  }

  /**
   * Frees a whole chain; its first header is read only when free is called.
   */
  private class BlockRemover extends BlockChain {

    public BlockRemover(long pos) {
      super();
      position = pos;
    }

    public void free() throws IOException {
      if (position == 0) return;
      seekTo(position);
      freeBlocks(Integer.MAX_VALUE);
    }
  }

  // Writes a record over an existing chain, reusing its blocks and allocating
  // or freeing blocks as needed.

  private abstract class ChainedBlockWriter extends BlockChain {

    /**
     * The old chain being overwritten, walked in step with the new one so its blocks are reused in
     * order; whatever is left of it at the end is freed.
     */
    private BlockChain headerBlock;

    /**
     * Takes a chain already positioned by its caller, as the pending layer does with one fresh
     * block.
     */
    public ChainedBlockWriter(BlockChain blocks) {
      super();
      headerBlock = blocks;
    }

    /**
     * Starts from the chain at pos, or from an empty chain when pos is 0, in which case every
     * block is newly allocated.
     */
    public ChainedBlockWriter(long pos) throws IOException {
      headerBlock = new BlockChain();
      headerBlock.seekTo(pos);
    }

    public abstract void writeBlockData(int size) throws IOException;

    public abstract int getLength();

    // free old blocks while the data would overflow the current one by less than 64 bytes
    private void advanceTo(int size) throws IOException {
      // Example: with 100 bytes to place and an old block of 60 data bytes, diff is 40, so that
      // block is freed and the next tried; with 20 data bytes diff is 80 and the block is kept.
      while (headerBlock.dataEnd > 0) {
        int diff = size - headerBlock.dataEnd;
        if (diff <= 0 || diff >= 64) break;
        headerBlock.freeBlocks(1);
      }
    }

    /**
     * Handles zero-length data, which needs one minimal block holding only the length and size. An
     * old first block of exactly 32 bytes is rewritten in place and the rest of the old chain
     * freed; a larger old first block frees the whole old chain, and a block is then requested
     * with allocateExtent(0, false).
     */
    private long writeFirstBlock() throws IOException {
      long pos = 0;

      if (headerBlock.size > BLOCK_HEADER_SIZE) {
        headerBlock.freeAll();
      } else if (headerBlock.size > 0) {
        // reuse the old first block, clear its data and free the rest of the chain
        pos = headerBlock.position;
        nextPosition = 0;
        position = headerBlock.position;
        size = headerBlock.size;
        writeBlockHeader();
        stream.clear(stream.position(), dataEnd);
        headerBlock.nextBlock();
        headerBlock.freeAll();
        return pos;
      }

      Extent extent = allocateExtent(0, false);
      pos = position = extent.offset;
      size = extent.length;
      nextPosition = 0;
      writeBlockHeader();
      advanceBlock();
      return pos;
    }

    // write the data for this block chain, overwriting and allocating as necessary; may handle larger than
    // block size lengths by adding to the chain
    public long writeData() throws IOException {
      // Returns the offset of the first block, which the base layer stores in the index when it
      // differs from the old one.
      originalLength = getLength();
      if (originalLength < 0) throw new HydratorException("");
      length = originalLength;
      long pos = 0;

      if (length == 0) return writeFirstBlock();

      // Old blocks that would leave under 64 bytes for a following block are freed before the
      // first block is chosen.
      advanceTo(length);
      Extent extent = null;

      while (length > 0) {
        // An old block is reused as it is, whatever its size; space is allocated only once the old
        // chain runs out.
        boolean reuse = headerBlock.size > 0;
        if (reuse) {
          size = headerBlock.size;
          position = headerBlock.position;
          headerBlock.nextBlock();
        } else {
          // allocate new block
          if (extent == null) extent = allocateExtent(paddedSize(length), false);

          // extent may already be set by the previous pass, which allocated it so its offset could
          // be written as that block's link.
          size = extent.length;
          position = extent.offset;
        }

        computeLayout();
        int rem = remaining();

        // The link must be known before this block's header is written, so the next block is
        // chosen now: the next usable old block, or a fresh extent sized for what remains.
        if (rem > 0) {
          if (headerBlock.position > 0) advanceTo(rem);
          if (headerBlock.position <= 0) {
            // allocate for a next block
            extent = allocateExtent(paddedSize(rem), false);
            nextPosition = extent.offset;
          } else {
            nextPosition = headerBlock.position;
            extent = null;
          }
        } else {
          // trim a reused last block to fit and free its tail
          if (reuse) {
            // consumed + size - dataEnd is the data plus header. Example: a reused first block of
            // size 200 holding 50 bytes has dataEnd 192 and minSize 58, so the 142-byte tail at
            // position + 58 is freed; tails under 32 bytes stay in the block.
            int minSize = minBlockSize(consumed + size - dataEnd);
            int extra = size - minSize;
            if (extra >= BLOCK_HEADER_SIZE) {
              size = minSize;
              dataEnd -= extra;
              freeList.addFree(position + size, extra);
            }
          }
        }

        // pos keeps the first block's offset; later passes leave it unchanged.
        if (pos <= 0) pos = position;
        writeBlockHeader();
        // The stream sits right after the header, so the block's data follows it directly.
        writeBlockData(consumed);
        advanceBlock();
      }
      // Frees old blocks the new data did not need.
      headerBlock.freeAll();

      return pos;
    }
  }

  /**
   * Feeds the writer from a byte array, in order, block by block.
   */
  private class ByteArrayBlockWriter extends ChainedBlockWriter {

    private byte[] data;
    private int writePos;

    public ByteArrayBlockWriter(long pos, byte[] data) throws IOException {
      super(pos);
      this.data = data;
    }

    public ByteArrayBlockWriter(BlockChain blocks, byte[] data) {
      super(blocks);
      this.data = data;
    }

    @Override
    public void writeBlockData(int size) throws IOException {
      stream.write(data, writePos, size);
      writePos += size;
    }

    @Override
    public int getLength() {
      return data.length;
    }
  }

  /**
   * Reads a record chain on demand as a ByteSource, doing file work through the store's worker;
   * the first block is loaded only when the length, a read or a skip needs it.
   */
  private class BlockInputStream extends BlockChain implements ByteSource {

    /**
     * blockPos is the file offset of the next data byte, lastPos where the current block's data
     * starts, readPos the data bytes passed so far, and remaining what is left of the current
     * block's data space.
     */
    private long blockPos;
    private long lastPos;
    private long start;
    private boolean opened;
    private int readPos;
    private int remaining;
    private Exception error;
    private int bytesRead;

    public BlockInputStream(long pos) {
      super();
      start = pos;
      position = start;
    }

    /**
     * opened keeps the first-block load from being queued twice; a failed load clears it so a
     * later call queues it again.
     */
    private void scheduleRead() {
      if (opened) return;
      opened = true;
      worker.enqueue(new AttachCallback() {
        @Override
        public void run() {
          try {
            loadBlock();
          } catch (IOException ex) {
            // a later read loads the first block again
            opened = false;
          }
        }
      });
    }

    /**
     * Reads the first block's header. An empty record returns false with originalLength 0;
     * otherwise blockPos and lastPos point at the first data byte and remaining is the block's
     * data space.
     */
    private boolean loadBlock() throws IOException {
      int headerSize = seekTo(start);
      if (originalLength <= 0) {
        originalLength = 0;
        return false;
      }
      blockPos = position + headerSize;
      lastPos = blockPos;
      remaining = dataEnd;
      return true;
    }

    /**
     * Returns originalLength as it stands when the call returns; the load it queues is what sets
     * it.
     */
    @Override
    public int getLength() {
      scheduleRead();
      return originalLength;
    }

    @Override
    public int getPosition() {
      return readPos;
    }

    /**
     * Moves inside the current block directly when it holds more than size bytes; anything else
     * goes through the worker, which loads the chain if needed and walks blocks, stopping at the
     * chain end.
     */
    private void skip(final int size) throws StreamException {
      if (size <= 0) return;
      if (opened && size < remaining) {
        readPos += size;
        remaining -= size;
        blockPos += size;
        return;
      }

      error = null;

      worker.enqueue(new AttachCallback() {
        @Override
        public void run() {
          int rem = size;
          try {
            if (!opened) {
              opened = true;
              if (!loadBlock()) return;
            }

            // limit to the data left in the chain
            rem = Math.min(rem, length - dataEnd + remaining);

            while (rem > 0) {
              if (rem <= remaining) {
                readPos += rem;
                remaining -= rem;
                blockPos += rem;
                return;
              } else {
                rem -= remaining;
                readPos += remaining;
                int headerSize = nextBlock();
                blockPos = position + headerSize;
                remaining = dataEnd;
                lastPos = blockPos;

                // end of the chain
                if (blockPos <= 0) break;
              }
            }
          } catch (Exception ex) {
            error = ex;
          }
        }
      });
      // Errors from the queued work come back through the error field and are rethrown as
      // StreamException.
      if (error != null) {
        if (error instanceof StreamException) throw (StreamException) error;
        throw new StreamException(error);
      }
    }

    /**
     * length - dataEnd + remaining is the data left from the read position, since dataEnd -
     * remaining bytes of the current block are already read. Example: a last block with length 10
     * and dataEnd 24, after 4 bytes read, has remaining 20 and gives 10 - 24 + 20 = 6, so reading
     * stops at the record's end even where the block's space exceeds its data.
     */
    private int readInto(byte[] buffer, int pos, int size) throws IOException {
      if (!opened) {
        opened = true;
        if (!loadBlock()) return 0;
      }

      // limit to the data left in the chain
      int total = Math.min(size, length - dataEnd + remaining);
      int rem = total;

      while (rem > 0) {
        int n = Math.min(rem, remaining);
        if (n > 0) {
          // Seeks before every chunk because the stream position is shared with every other chain
          // operation.
          stream.seek(blockPos);
          stream.read(buffer, pos, n);
          rem -= n;
          remaining -= n;
          pos += n;
        }
        // Once the block's data space is used up, the next header is read; a chain that ends while
        // rem is still owed means the stored lengths disagree.
        if (remaining <= 0) {
          int headerSize = nextBlock();
          blockPos = position + headerSize;
          remaining = dataEnd;
          lastPos = blockPos;

          // the chain ended before the data did
          if (blockPos <= 0 && rem > 0) {
            throw new HydratorException("");
          }
        } else {
          blockPos += n;
        }
      }

      readPos += total;
      return total;
    }

    @Override
    public int read(final byte[] buffer, final int pos, final int size) throws StreamException {
      Streams.checkBounds(buffer, pos, size);
      if (size <= 0) return 0;

      error = null;
      bytesRead = 0;

      worker.enqueue(new AttachCallback() {
        @Override
        public void run() {
          try {
            bytesRead = readInto(buffer, pos, size);
          } catch (Exception ex) {
            error = ex;
          }
        }
      });
      if (error != null) {
        if (error instanceof StreamException) throw (StreamException) error;
        throw new StreamException(error);
      }
      return bytesRead;
    }

    @Override
    public int seek(int nextPos) throws StreamException {
      // readPos + (lastPos - blockPos) is the read position where the current block's data starts.
      // Example: data starting at file offset 1000, blockPos 1030 and readPos 50 give a block
      // start of 20, so seek(25) sets blockPos 1005. Going further back resets the stream so it
      // reloads from the first block and skips forward.
      if (nextPos < readPos) {
        if (blockPos > 0 && nextPos >= readPos + (lastPos - blockPos)) {
          blockPos += nextPos - readPos;
          remaining -= nextPos - readPos;
          readPos = nextPos;
          return readPos;
        } else {
          opened = false;
          readPos = 0;
          blockPos = 0;
          lastPos = 0;
          remaining = 0;
        }
      }

      if (nextPos > readPos) {
        skip(nextPos - readPos);
      }
      return readPos;
    }
  }

  /**
   * Applies record operations straight to the committed index and free list, so commit has nothing
   * to do; the pending layer falls back to these methods for records it has not touched.
   */
  private class BaseLayer {

    public void commit() throws IOException {
    }

    public byte[] readRecord(int i, int size) throws IOException {
      long pos = blockIndex.get(i);
      if (pos <= 0) return null;
      return new ByteBlockReader(pos).readBytes(size);
    }

    public ByteSource openRecordStream(int startPos) throws IOException {
      long pos = blockIndex.get(startPos);
      if (pos <= 0) return null;
      return new BlockInputStream(pos);
    }

    public void deleteRecord(int i) throws IOException {
      long pos = blockIndex.get(i);
      if (pos <= 0) return;
      // The chain's blocks go to the free list before the index entry is cleared.
      new BlockRemover(pos).free();
      blockIndex.set(i, 0);
    }

    public void writeRecord(int i, byte[] data) throws IOException {
      if (data == null) deleteRecord(i);
      else {
        long pos = blockIndex.get(i);
        // Rewrites over the old chain; with no old record pos is 0 and every block is newly
        // allocated.
        long newPos = new ByteArrayBlockWriter(pos, data).writeData();
        if (newPos != pos) blockIndex.set(i, newPos);
      }
    }

    public boolean hasRecord(int i) throws IOException {
      return blockIndex.get(i) > 0;
    }
  }


  /**
   * The store's free list: part of it is held in memory and the rest lives on disk as a linked
   * chain of 6152-byte segments, each an 8-byte link followed by up to 512 extents.
   */
  private class FreeListIndex extends FreeExtentList {

    private int depth;
    /**
     * slots[0] to slots[depth - 1] are segments already read into memory whose space is kept for
     * writing the list back; slots[depth] is the first segment still only on disk, or 0. slots[0]
     * is the root saved in the header.
     */
    private long[] slots = new long[5];

    @Override
    protected void onChanged() throws IOException {
      // While 1024 or fewer extents are in memory, pulls in the next segment from disk. Once four
      // segments are held, each further segment read has its space returned to the list instead of
      // being kept.
      while (extents.size() <= 1024) {
        long pos = slots[depth];
        if (pos <= 0) break;
        dirty = true;
        long nextPos = readChain(pos);
        if (depth < slots.length - 1) slots[++depth] = nextPos;
        else {
          slots[depth] = nextPos;
          int segmentSize = FREE_LIST_SEGMENT_SIZE * 12 + 8;
          addFree(pos, segmentSize);
        }
      }
    }

    @Override
    protected void ensureExtents() throws IOException {
      // Loads the list lazily on first use, starting from the root segment.
      if (extents != null) return;
      extents = new ArrayList<Extent>();
      depth = 0;
      onChanged();
    }

    @Override
    protected void onShrink() throws IOException {
      // At 2048 extents the last 512 go out to a segment: the highest held one if any, otherwise a
      // newly allocated one placed in front of the on-disk chain. Either way the written segment
      // becomes the first one still on disk.
      if (extents.size() < 2048) return;

      // spill the last extents of the list into a segment on disk
      long newLevel;
      long oldLevel;

      if (depth > 0) {
        oldLevel = slots[depth--];
        newLevel = slots[depth];
      } else {
        Extent extent = allocateExtent(FREE_LIST_SEGMENT_SIZE * 12 + 8, true);
        oldLevel = slots[0];
        slots[0] = extent.offset;
        newLevel = extent.offset;
      }

      writeSlots(newLevel, oldLevel);
    }

    public long saveRoot() throws IOException {
      // An unchanged list leaves the saved root as it is.
      if (!dirty) return slots[0];

      // reclaim the last extent at the end of the file prior to saving the free list
      endOffset = reclaimAt(endOffset);

      // Matches the held segments to what the in-memory extents need at 512 each: 1100 extents
      // need 3, so with depth 2 one more segment is allocated and inserted before the on-disk
      // chain.
      for (; ; ) {
        int partial = extents.size() % FREE_LIST_SEGMENT_SIZE;
        int segments = extents.size() / FREE_LIST_SEGMENT_SIZE + (partial > 0 ? 1 : 0);

        if (segments > depth) {
          // the extent count has grown beyond what the current structures can hold
          Extent extent = allocateExtent(FREE_LIST_SEGMENT_SIZE * 12 + 8, true);
          // add a new last range by pushing the current slot down and inserting a new one
          slots[depth + 1] = slots[depth];
          slots[depth] = extent.offset;
          ++depth;
          continue;
        }

        // otherwise release one segment if the list has shrunk
        if (segments >= depth || extents.size() >= 2048 || depth <= 1 || partial <= 0) {
          break;
        }

        // A held segment is given up only when fewer are needed than held, under 2048 extents,
        // with more than one held and a partly filled last segment; its space goes back into the
        // list, which can change the count, so the loop checks again.
        --depth;
        long released = slots[depth];
        slots[depth] = slots[depth + 1];
        addFree(released, FREE_LIST_SEGMENT_SIZE * 12 + 8);
      }

      dirty = false;
      // writeSlots removes the extents it writes, so the copy restores the in-memory list after
      // saving.
      ArrayList<Extent> originalExtents = new ArrayList<Extent>(extents);

      // update each slot value and each segment
      for (int i = depth; i > 0; --i) {
        // copy the extents from the lower segment and chain up to it
        writeSlots(slots[i - 1], slots[i]);
      }

      extents = originalExtents;
      // Each pending range should have been covered by an extent written above, which released it;
      // any left over means the list and the pending ranges disagree.
      if (pending.size() > 0) throw new HydratorException("");
      return slots[0];
    }

    @Override
    protected void releaseExtent(Extent ex) throws IOException {
      // Clears the bytes of freed space as it is written into a saved segment.
      stream.clear(ex.offset, ex.length);
    }

    public void setRoot(long pos) {
      slots[0] = pos;
    }

    // write the last segment worth of extents and the link to the next segment at offset,
    // then drop those extents from the list
    private void writeSlots(long offset, long nextOffset) throws IOException {
      PositionedSource target = stream;
      // Example: with 700 extents, entries 188 to 699 are written and removed; with 100 extents
      // all are written and the 412 unused entries, 4944 bytes, are filled.
      int segmentSize = Math.min(FREE_LIST_SEGMENT_SIZE, extents.size());
      int removeFrom = extents.size() - segmentSize;

      for (int i = removeFrom; i < extents.size(); ++i) {
        Extent ex = extents.get(i);
        subtractRange(ex, true);
      }

      target.seek(offset);
      target.writeLong(nextOffset);

      for (int i = removeFrom; i < extents.size(); ++i) {
        extents.get(i).write(target);
      }

      int trim = (FREE_LIST_SEGMENT_SIZE - segmentSize) * 12;
      if (trim > 0) target.fill(offset + 8 + segmentSize * 12, trim);
      for (; segmentSize > 0; ) extents.remove(removeFrom + --segmentSize);

    }

    /**
     * Reads one segment: its link, then entries until 512 or an end marker, merging each into an
     * adjacent listed extent where possible. Returns the link, 0 for none.
     */
    private long readChain(long offset) throws IOException {
      if (offset <= 0) return 0;

      PositionedSource source = stream;
      source.seek(offset);
      long nextPos = source.readLong();

      for (int i = 0; i < FREE_LIST_SEGMENT_SIZE; ++i) {
        Extent ex = Extent.read(source);
        if (ex == null) break;
        if (mergeExtent(ex) == 0) extents.add(ex);
      }
      return nextPos;
    }
  }


  /**
   * Stages record changes between commits. New data goes only into space from pendingFree or past
   * the committed end, so committed chains stay as they are until commit points the index at the
   * new blocks; deleted keys hide base records and staged blocks shadow them.
   */
  private class PendingLayer extends BaseLayer {

    private ArrayList<Integer> deletedKeys = new ArrayList<Integer>();
    private SparseArray<Extent> pendingBlocks = new SparseArray<Extent>();
    private FreeExtentList pendingFree = new FreeExtentList();
    /**
     * End of committed and staged space; new staged blocks are appended here and commit makes it
     * the store's endOffset.
     */
    private long endPos = endOffset;

    public PendingLayer() {
      super();
      recordCount();
    }

    @Override
    public byte[] readRecord(int i, int size) throws IOException {
      if (deletedKeys.contains(i)) return null;
      Extent extent = pendingBlocks.get(i);
      if (extent == null) return super.readRecord(i, size);
      return new ByteBlockReader(extent.offset).readBytes(size);
    }

    @Override
    public ByteSource openRecordStream(int startPos) throws IOException {
      if (deletedKeys.contains(startPos)) return null;
      Extent extent = pendingBlocks.get(startPos);
      if (extent == null) return super.openRecordStream(startPos);
      return new BlockInputStream(extent.offset);
    }

    /**
     * Numbers at or beyond the record count are ignored; a staged block for the key is unstaged
     * and its space returned to pendingFree for reuse within this layer.
     */
    @Override
    public void deleteRecord(int i) throws IOException {
      if (i < 0) throw new IllegalArgumentException();
      if (i >= recordCount()) return;
      if (deletedKeys.contains(i)) return;
      deletedKeys.add(i);
      Extent extent = pendingBlocks.get(i);
      if (extent == null) return;
      pendingBlocks.remove(i);
      pendingFree.addFree(extent.offset, extent.length);
    }

    @Override
    public void writeRecord(int i, byte[] data) throws IOException {
      if (data == null) {
        deleteRecord(i);
        return;
      }

      // A rewrite cancels a staged deletion of the same key.
      deletedKeys.remove((Integer) i);
      // Pulls endPos back over staged free space at the tail before allocating.
      endPos = pendingFree.reclaimAt(endPos);

      Extent extent;
      // The record goes into one block of reqLength or up to 32 bytes more. Example: 100 bytes
      // need 108; a free 140-byte extent is a close fit taken whole, the writer frees its last 32
      // bytes, and the staged extent is cut to 108.
      int reqLength = paddedSize(data.length);
      extent = pendingFree.takeExtent(reqLength, true);
      if (extent == null) {
        extent = new Extent(endPos, minBlockSize(reqLength));
        endPos += extent.length;
      }

      ChainedBlockWriter writer = new ByteArrayBlockWriter(new BlockChain(extent, data.length), data);
      writer.writeData();
      // The writer gives a tail of a minimal block or more back to the free list, so the staged
      // extent keeps only the space the record holds and is freed once.
      if (extent.length - reqLength >= BLOCK_HEADER_SIZE) extent.length = reqLength;
      // The key's previous staged block, if any, goes back to pendingFree.
      Extent previous = pendingBlocks.get(i);
      if (previous != null) pendingFree.addFree(previous.offset, previous.length);
      pendingBlocks.put(i, extent);
    }

    @Override
    public boolean hasRecord(int i) throws IOException {
      if (deletedKeys.contains(i)) return false;
      if (pendingBlocks.indexOfKey(i) >= 0) return true;
      return super.hasRecord(i);
    }

    /**
     * Runs with the base layer already installed. Free space from this layer joins the store's
     * list, staged deletions free their committed chains and clear their index entries, and then
     * each staged block's offset goes into the index.
     */
    @Override
    public void commit() throws IOException {
      endPos = pendingFree.reclaimAt(endPos);
      endOffset = endPos;
      freeList.mergeFrom(pendingFree);

      for (Integer index : deletedKeys) {
        super.deleteRecord(index);
      }
      for (int i = 0; i < pendingBlocks.size(); ++i) {
        int index = pendingBlocks.keyAt(i);
        Extent ex = pendingBlocks.valueAt(i);
        blockIndex.set(index, ex.offset);
      }
    }
  }

  /**
   * A radix tree of 8192-byte index blocks mapping record numbers to first-block offsets, 10 bits
   * per level with the root taking the highest bits. The root's entries stay in level0, and the
   * leaf of the last lookup stays in levelCache so nearby numbers skip the walk.
   */
  private class BlockIndex {

    private long[] level0;
    private long[] levelCache;
    /**
     * Holds i >> 10 for the number whose leaf is in levelCache; while levelCache is set,
     * path[depth - 1] is that leaf's file offset, which setLeaf writes through.
     */
    private int cachedIndex = -1;
    private long[] path = new long[4];
    /**
     * One past the highest number set non-zero; numbers at or above it read as 0.
     */
    private int size;
    private int depth; // number of index levels

    // path[level] holds the offset of the index block on the current lookup path;
    // path[0] is the root block offset

    private void releaseLevel(int level) throws IOException {
      if (level < 1) throw new IllegalArgumentException();

      // invalidate the level cache
      levelCache = null;

      while (level > 0) {
        freeList.addFree(path[level], BLOCK_KEY_SPACE * BLOCK_ENTRY_SIZE);
        path[level] = 0;
        // entry of the released block in its parent block
        int index = cachedIndex >> 10 * (depth - level - 1) & BLOCK_KEY_SPACE - 1;
        --level;
        if (level < 1) {
          level0[index] = 0;
          writeEntry(path[level], index, 0);
          break;
        }

        // remove the path entry
        writeEntry(path[level], index, 0);

        // stop unless the parent block has become empty as well
        long[] bl = readBlock(path[level]);
        boolean more = false;
        for (int i = 0; i < BLOCK_KEY_SPACE; ++i) {
          if (bl[i] > 0) {
            more = true;
            break;
          }
        }
        if (more) return;
      }
    }

    // load the root block, creating an empty one if there is none
    private void loadRoot() throws IOException {
      // With no root yet, allocates and fills one and sets depth to 1; otherwise reads the saved
      // root once.
      if (level0 != null) return;
      if (path[0] <= 0) {
        Extent extent = allocateExtent(BLOCK_KEY_SPACE * BLOCK_ENTRY_SIZE, true);
        path[0] = extent.offset;
        level0 = new long[BLOCK_KEY_SPACE];
        depth = 1;
        // clean the block
        stream.fill(extent.offset, extent.length);
      } else if (level0 == null) {
        level0 = readBlock(path[0]);
      }
    }

    /**
     * Depth is not stored in the header; it follows from the entry count.
     */
    public void setRoot(long pos, int blockCount) {
      size = blockCount;
      path[0] = pos;
      depth = depthFor(size);
      level0 = null;
      levelCache = null;
    }

    public long getRoot() {
      return path[0];
    }

    public int getSize() {
      return size;
    }

    /**
     * Returns 0 for numbers out of range or under a missing branch, and records each block on the
     * way in path.
     */
    public long get(int i) throws IOException {
      if (i < 0 || i >= size) return 0;
      if (levelCache != null && cachedIndex == i >> 10) return levelCache[i & BLOCK_KEY_SPACE - 1];
      loadRoot();

      int level = depth;
      if (level < 2) {
        levelCache = level0;
        cachedIndex = 0;
        return levelCache[i & BLOCK_KEY_SPACE - 1];
      }

      long[] bl = level0;
      for (; level > 0; ) {
        --level;
        int index = i >> 10 * level & BLOCK_KEY_SPACE - 1;
        long pos = bl[index];
        if (level == 0) {
          levelCache = bl;
          cachedIndex = i >> 10;
          return pos;
        } else if (pos <= 0) {
          return 0;
        }
        bl = readBlock(pos);
        path[depth - level] = pos;
      }
      return 0;
    }

    // add levels until the index can hold size entries
    private void grow() throws IOException {
      // Each new root takes the old root as entry 0, which keeps existing numbers reachable: they
      // are below the old capacity, so their new top group is 0. Example: at depth 1, setting
      // number 1024 makes size 1025 > 1024 and adds one level.
      int newDepth = depthFor(size);

      while (newDepth > depth) {
        // the new root points to the previous root
        Extent extent = allocateExtent(BLOCK_KEY_SPACE * BLOCK_ENTRY_SIZE, true);

        level0 = new long[BLOCK_KEY_SPACE];
        level0[0] = path[0]; // previous root offset
        // shift offsets up by one for each level
        for (int i = depth; i > 0; --i) path[i] = path[i - 1];
        path[0] = extent.offset;
        ++depth;
        PositionedSource stream = BlockFileStore.this.stream;
        stream.seek(path[0]);
        for (int i = 0; i < BLOCK_KEY_SPACE; ++i) stream.writeLong(level0[i]);
      }
    }

    private long[] readBlock(long offset) throws IOException {
      stream.seek(offset);
      long[] bl = new long[BLOCK_KEY_SPACE];
      for (int i = 0; i < BLOCK_KEY_SPACE; ++i) {
        bl[i] = stream.readLong();
      }
      return bl;
    }

    /**
     * Setting 0 at or beyond size, or under a missing branch, does nothing; a non-zero offset
     * under a missing branch creates the missing blocks, filled on disk, linking each into its
     * parent on disk and in the parent's array.
     */
    public void set(int i, long pos) throws IOException {
      if (i < 0) throw new IllegalArgumentException();
      if (pos < 0) throw new IllegalArgumentException();
      loadRoot();

      if (i >= size) {
        // append
        if (pos == 0) return;
        size = i + 1;
        if (size > 1 << BLOCK_KEY_BITS * depth) {
          grow();
        }
      }

      if (levelCache != null && cachedIndex == i >> 10) {
        setLeaf(i & BLOCK_KEY_SPACE - 1, pos);
        return;
      }

      int level = depth;
      if (level < 2) {
        levelCache = level0;
        cachedIndex = 0;
        setLeaf(i, pos);
        return;
      }

      long[] bl = level0;
      long parent = path[0];
      for (; level > 0; ) {
        --level;
        int index = i >> 10 * level & BLOCK_KEY_SPACE - 1;
        long entry = bl[index];

        if (level == 0) {
          levelCache = bl;
          cachedIndex = i >> 10;
          setLeaf(i & BLOCK_KEY_SPACE - 1, pos);
          return;
        } else if (entry > 0) {
          bl = readBlock(entry);
          path[depth - level] = entry;
          parent = entry;
        } else if (pos == 0) {
          return;
        } else {
          // allocate a new block
          Extent extent = allocateExtent(BLOCK_KEY_SPACE * BLOCK_ENTRY_SIZE, true);
          writeEntry(parent, index, extent.offset);
          stream.fill(extent.offset, extent.length);
          // Keeps the in-memory parent in step, which for the root is level0 itself.
          bl[index] = extent.offset;
          parent = extent.offset;
          bl = new long[BLOCK_KEY_SPACE];
          path[depth - level] = extent.offset;
        }
      }
    }

    /**
     * Clearing the last non-zero entry of a leaf in a tree of two or more levels frees the leaf
     * and any parents it leaves empty.
     */
    private void setLeaf(int index, long pos) throws IOException {
      levelCache[index] = pos;
      writeEntry(path[depth - 1], index, pos);

      if (pos <= 0 && depth >= 2) {
        boolean more = false;
        for (int i = 0; i < BLOCK_KEY_SPACE; ++i) {
          if (levelCache[i] > 0) {
            more = true;
            break;
          }
        }
        if (!more) releaseLevel(depth - 1);
      }
    }

    // writes one entry of an index block
    private void writeEntry(long blockPos, int index, long pos) throws IOException {
      // Entries are 8 bytes, so entry 904 lies 7232 bytes into its block.
      stream.seek(blockPos + index * BLOCK_ENTRY_SIZE);
      stream.writeLong(pos);
    }

    /**
     * Counts the 10-bit groups in size - 1, but never less than one level. Examples: 1 gives 1,
     * 1024 gives 1 and 1025 gives 2.
     */
    private int depthFor(int size) {
      int depth = 0;
      // A size of 0 also gives 1, as rest starts at -1; 1048577 gives 3.
      for (int rest = size - 1; rest > 0; rest >>= BLOCK_KEY_BITS) ++depth;
      return Math.max(depth, 1);
    }
  }

  /**
   * An unsorted list of free extents with running totals. pending records ranges freed since the
   * last save whose bytes have not yet been released; reusing space drops its range from pending
   * without releasing it.
   */
  private class FreeExtentList {
    protected ArrayList<Extent> extents;
    protected ArrayList<Extent> pending = new ArrayList<Extent>();
    protected boolean dirty;
    public long freeBytes;
    public int count;

    // notifications
    protected void onChanged() throws IOException {
    }

    /**
     * Hook run after the list gains an entry; onChanged runs when an entry is removed or space is
     * taken.
     */
    protected void onShrink() throws IOException {
    }

    protected void ensureExtents() throws IOException {
      if (extents == null) extents = new ArrayList<Extent>();
    }

    /**
     * Only the store's free list releases space; a plain list fails any release.
     */
    protected void releaseExtent(Extent ex) throws IOException {
      throw new UnsupportedOperationException();
    }

    /**
     * Returns 0 when ex touches no listed extent, 1 when one listed extent absorbed it, and 2 when
     * the grown extent then joined another too, in which case it is removed. Example: with [100,
     * 32] and [164, 32] listed, adding [132, 32] first gives [100, 64], which then joins the other
     * as [100, 96].
     */
    protected int mergeExtent(Extent ex) {
      for (int i = 0; i < extents.size(); ++i) {
        Extent current = extents.get(i);
        if (current.merge(ex)) {
          freeBytes += ex.length;

          // the grown extent may now join another one
          for (int x = 0; x < extents.size(); ++x) {
            if (x != i && extents.get(x).merge(current)) {
              extents.remove(i);
              return 2;
            }
          }
          return 1;
        }
      }
      return 0;
    }

    /**
     * Offsets at or below zero and lengths under the minimal block are rejected, and a length of 0
     * is ignored. The range is noted in pending, and the list keeps a copy, so merges and
     * subtractions change the two records independently.
     */
    public void addFree(long offset, int length) throws IOException {
      if (offset <= 0) throw new HydratorException("position");
      if (length <= 0) return;
      if (length < BLOCK_HEADER_SIZE) throw new HydratorException("");
      ensureExtents();
      Extent extent = new Extent(offset, length);
      pending.add(extent);
      dirty = true;
      // A bridge (2) shrinks the list by one and a new entry (0) grows it; a plain merge leaves
      // the count alone.
      switch (mergeExtent(extent)) {
        case 2:
          --count;
          onChanged();
          break;
        case 1:
          break;
        default:
          extents.add(extent.copy());
          ++count;
          freeBytes += extent.length;
          onShrink();
      }
    }

    /**
     * Removes a range from the pending records, releasing the covered bytes when release is true.
     * Split case example: pending [100, 100] minus [130, 20] leaves [100, 30] and [150, 50].
     */
    protected void subtractRange(Extent extent, boolean release) throws IOException {
      if (extent == null) return;
      int trim;
      if (extent.length <= 0) return;
      long extHigh = extent.offset + extent.length;

      for (int x = 0; x < pending.size(); ++x) {
        Extent ex = pending.get(x);
        long exHigh = ex.offset + ex.length;
        if (extent.offset > exHigh || extHigh < ex.offset) continue;
        if (ex.offset >= extent.offset && exHigh <= extHigh) {
          // the pending extent lies inside the range: drop it
          pending.remove(x);
          --x;
          if (release) releaseExtent(ex);
        } else if (ex.offset < extent.offset && exHigh > extHigh) {
          // the range lies inside the pending extent: split it
          trim = (int) (extent.offset - ex.offset);
          Extent newEx = new Extent(ex.offset, trim);
          pending.add(x++, newEx);
          trim = (int) (exHigh - extHigh);
          ex.length = trim;
          ex.offset = extHigh;
          if (release) releaseExtent(extent);
        } else if (ex.offset < extent.offset) {
          // the pending extent overlaps the start of the range: cut its tail
          trim = (int) (exHigh - extent.offset);
          ex.length = (int) (extent.offset - ex.offset);
          if (release && trim > 0) releaseExtent(new Extent(extent.offset, trim));
        } else {
          // the pending extent overlaps the end of the range: cut its head
          if (release) {
            ex.length = (int) (extHigh - ex.offset);
            releaseExtent(ex);
          }
          ex.length = (int) (exHigh - extHigh);
          ex.offset = extHigh;
        }
      }
    }

    protected Extent removeAt(int index) throws IOException {
      --count;
      Extent removedEx = extents.get(index);
      extents.remove(index);
      freeExtent(removedEx);
      return removedEx;
    }

    private Extent freeExtent(Extent removedEx) throws IOException {
      subtractRange(removedEx, false);
      freeBytes -= removedEx.length;
      dirty = true;
      onChanged();
      return removedEx;
    }

    /**
     * Prefers an extent of exactly rlength, then one larger by at most 32 bytes returned whole,
     * then the front rlength bytes of the largest extent. Example: rlength 100 with lengths 90,
     * 120, 300 and 140 returns the 120 extent whole; without it, the first 100 bytes of the 300
     * one. With split true rlength must be at least 32; with split false it is rounded up to 32.
     */
    public Extent takeExtent(int rlength, boolean split) throws IOException {
      if (rlength < 0) return null;
      if (!split) {
        rlength = minBlockSize(rlength);
      } else if (rlength < BLOCK_HEADER_SIZE) throw new IllegalArgumentException();

      int leadIndex = -1;
      int longestIndex = -1;
      int longestLen = 0;

      int longFit = rlength + BLOCK_HEADER_SIZE;

      ensureExtents();
      for (int i = 0; i < extents.size(); ++i) {
        Extent ex = extents.get(i);
        if (ex.length == rlength) {
          return removeAt(i);
        } else if (ex.length > rlength && ex.length <= longFit) {
          // close fit: larger by at most BLOCK_HEADER_SIZE bytes
          leadIndex = i;
        } else if (ex.length >= rlength) {
          int delta = ex.length - rlength;
          if (delta >= BLOCK_HEADER_SIZE && (longestIndex < 0 || delta > longestLen)) {
            longestIndex = i;
            longestLen = delta;
          }
        }
      }

      if (leadIndex >= 0) {
        return removeAt(leadIndex);
      }

      if (longestIndex >= 0) {
        // find a large extent to split
        Extent ex = extents.get(longestIndex);
        // The remainder keeps its place in the list, moved up by rlength bytes, so count is
        // unchanged.
        Extent shortEx = new Extent(ex.offset, rlength);
        ex.length -= rlength;
        ex.offset += rlength;
        freeExtent(shortEx);
        return shortEx;
      } else if (split) {
        return null; // allocate new space at the end of the file
      }

      // with a long list, hand out the first extent whatever its size; a chain can use any block
      if (extents.size() < 1024) return null;

      return removeAt(0);
    }

    // if a free extent ends at the given end offset, take it and return its start;
    // otherwise return the offset unchanged
    public long reclaimAt(long offset) throws IOException {
      // Pulls a file end back over free space at its tail, one extent per call. Example: end 5000
      // and a free extent [4800, 200] give 4800.
      if (extents == null) return offset;

      for (int i = 0; i < extents.size(); ++i) {
        Extent ex = extents.get(i);
        if (ex.offset + ex.length == offset) {
          removeAt(i);
          return ex.offset;
        }
      }
      return offset;
    }

    // merge an extent list into this one adding space, consuming the child;
    // used by the pending transaction block to transfer pending extents
    public void mergeFrom(FreeExtentList pendingExtents) throws IOException {
      // A child that never changed is skipped. trim sums 1 - result per extent, +1 for a new
      // entry, 0 for a plain merge and -1 for a bridge, so count moves by the net change; the
      // child's extent objects and pending ranges move into this list.
      if (pendingExtents == null || !pendingExtents.dirty) return;
      int trim = 0;
      ensureExtents();

      for (Extent extent : pendingExtents.extents) {
        int result = mergeExtent(extent);
        if (result < 1) {
          extents.add(extent);
          freeBytes += extent.length;
        }
        trim += 1 - result;
      }

      pendingExtents.extents.clear();

      for (Extent extent : pendingExtents.pending) {
        pending.add(extent);
      }

      pendingExtents.pending.clear();

      count += trim;
      pendingExtents.count = 0;
      pendingExtents.freeBytes = 0;

      if (trim > 0) onShrink();
      else if (trim < 0) onChanged();
    }
  }
}
