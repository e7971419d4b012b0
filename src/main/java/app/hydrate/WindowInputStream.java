/*
 * Decodes a source through a BlockPolicy using a window twice the decoder's output block size. Raw
 * bytes are read into the window up to fillPos, decoded in place up to writePos, and handed to
 * callers from readPos, so readPos ≤ writePos ≤ fillPos holds. shiftWindow compacts the window
 * before each refill. seek reuses decoded bytes when the target lies ahead within them; otherwise
 * it resets the window and realigns the source.
 */
package app.hydrate;

import util.core.ArrayUtil;
import util.core.BlockPolicy;
import util.core.StreamException;

public class WindowInputStream extends SeekableStream {

  public final ByteSource source;
  public final BlockPolicy decoder;
  private byte[] window;

  private int windowSize;

  private boolean endReached;
  private int position, readPos, fillPos, writePos;

  public WindowInputStream(ByteSource source, BlockPolicy decoder) {
    super();
    this.source = source;
    this.decoder = decoder;
    windowSize = decoder.requireOutputBlockSize();
    // The doubled size leaves room for a full block plus any undecoded bytes that shiftWindow
    // keeps.
    window = new byte[windowSize * 2];
  }

  @Override
  public int read(byte[] buf, int pos, int limit) throws StreamException {
    int totalRead = 0;
    checkRange(buf, pos, limit);
    while (limit > 0) {
      int avail = writePos - readPos;
      if (endReached && avail < 1)
        break;
      int count = Math.min(avail, limit);
      if (count > 0) {
        ArrayUtil.copy(window, readPos, buf, pos, count);
        pos += count;
        readPos += count;
        limit -= count;
        totalRead += count;
        if (limit < 1)
          break;
      }
      if (endReached)
        break;
      shiftWindow();
      boolean err = false;
      while (fillPos < windowSize && !endReached && !err) {
        int m = source.read(window, fillPos, window.length - fillPos);
        // The end is detected from the source position, so the read that reaches the length is the
        // one that sets endReached.
        if (source.getPosition() >= source.getLength())
          endReached = true;
        if (m > 0)
          fillPos += m;
        else
          err = true;
      }
      // at the end of the source the remaining bytes are decoded one block at a time
      int remain = endReached ? 1 : windowSize;
      // Before the end, fewer raw bytes than a full window cannot be decoded yet, so the read
      // returns what it has copied so far.
      if (!endReached && fillPos < remain)
        break;
      while (fillPos - writePos >= remain) {
        int p = decoder.limitInputBlockSize(fillPos - writePos);
        if (p < 1)
          throw new StreamException();
        decoder.process(window, writePos, p);
        writePos += p;
      }
      if (err)
        break;
    }
    position += totalRead;
    return totalRead;
  }

  // moves the bytes not yet decoded to the start of the window
  private void shiftWindow() {
    int keep = fillPos - writePos;
    fillPos = 0;
    while (fillPos < keep) {
      window[fillPos++] = window[writePos++];
    }
    writePos = 0;
    readPos = 0;
  }

  @Override
  public int getLength() {
    return source.getLength();
  }

  @Override
  public int getPosition() {
    return position;
  }

  @Override
  public int seek(int pos) throws StreamException {
    if (pos == position)
      return pos;
    // Handles a forward seek inside decoded but unread bytes; for example, at position 10 with 30
    // bytes available, a seek to 25 advances readPos by 15.
    if (pos > position && pos < position + writePos - readPos) {
      readPos += pos - position;
      position = pos;
      return position;
    }
    readPos = 0;
    writePos = 0;
    fillPos = 0;

    // The target goes through limitInputBlockSize before repositioning, and the stream's position
    // becomes that result rather than the requested value.
    pos = decoder.limitInputBlockSize(pos);

    // reposition the source and skip forward until the aligned position is reached
    int n = source.seek(pos);
    while (n < pos) {
      int m = source.read(window, 0, Math.min(window.length, pos - n));
      if (m < 1)
        throw new StreamException();
      n += m;
    }
    if (n > pos)
      throw new StreamException();
    position = pos;
    endReached = false;
    return position;
  }
}
