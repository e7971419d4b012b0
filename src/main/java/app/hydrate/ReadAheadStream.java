/*
 * Buffers reads from the delegated source in 1024-byte chunks and keeps its own read position and
 * length. initBuffer allocates the buffer on first use and records the source's length and
 * position at that moment, so getLength, getPosition and read call it first. read copies out of
 * the buffer and calls fillBuffer whenever the buffer is drained. seek forwards to the source and
 * discards whatever is still buffered.
 */
package app.hydrate;

import util.core.ArrayUtil;
import util.core.StreamException;

public class ReadAheadStream extends DelegatingStream {

  @Override
  public int getLength() {
    initBuffer();
    return length;
  }

  @Override
  public int getPosition() {
    initBuffer();
    return readPosition;
  }

  public ReadAheadStream(ByteSource source) {
    super(source);

  }

  private int readPosition, bufferLen, bufferPos, length;
  private byte[] buffer;
  private int bufferSize = 1024;

  private void fillBuffer() throws StreamException {
    bufferLen = super.read(this.buffer, 0, this.bufferSize);
    // A read that yields nothing is retried once, and a second empty read ends the data with
    // StreamException.
    if (bufferLen < 1) {
      bufferLen = super.read(this.buffer, 0, this.bufferSize);
      if (bufferLen < 1)
        throw new StreamException("eod");
    }
    bufferPos = 0;
  }

  private void initBuffer() {
    if (this.buffer == null) {
      this.buffer = new byte[this.bufferSize];
      this.length = super.getLength();
      this.readPosition = super.getPosition();
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws StreamException {
    initBuffer();
    if (!this.checkRange(buffer, offset, length))
      return 0;

    int start = readPosition;
    // Clamps the request to the bytes left; for example, asking for 100 bytes at position 90 of a
    // 100-byte length copies only 10.
    length = Math.min(length, this.length - this.readPosition);
    while (length > 0) {

      if (bufferPos >= bufferLen) {
        fillBuffer();
      }

      int count = Math.min(length, bufferLen - bufferPos);
      ArrayUtil.copy(this.buffer, bufferPos, buffer, offset, count);
      bufferPos += count;
      offset += count;
      readPosition += count;
      length -= count;

    }

    return readPosition - start;
  }

  @Override
  public int seek(int position) throws StreamException {
    int n = super.seek(position);
    if (this.buffer == null)
      return n;
    // Seeking moves the underlying source, so our buffer is invalid unless it is already empty
    if (n != readPosition || bufferPos < bufferLen) {
      readPosition = n;
      bufferPos = bufferLen;
    }
    return readPosition;
  }

}
