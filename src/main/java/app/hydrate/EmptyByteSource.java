/*
 * A byte source of length zero: seek, read, getLength and getPosition all report zero, so a read
 * delivers no bytes.
 */
package app.hydrate;

public class EmptyByteSource extends PositionedSource implements ByteSource {

  @Override
  public int seek(int position) {
    return 0;
  }

  @Override
  public int read(byte[] buffer, int offset, int length){
    return 0;
  }

  @Override
  public int getLength() {
    return 0;
  }

  @Override
  public int getPosition() {
    return 0;
  }

}
