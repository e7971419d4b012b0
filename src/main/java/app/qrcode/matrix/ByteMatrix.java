/*
 * Stores a grid of byte cells addressed as (x, y) but kept row-major as cells[y][x]. Callers size
 * it once, write through set or fill, and read through get or the raw rows from getCells; toString
 * renders the grid as text.
 */
package app.qrcode.matrix;

import java.lang.reflect.Array;
import java.util.Arrays;

public final class ByteMatrix
{
  private final byte[][] cells;
  private final int width;
  private final int height;

  public ByteMatrix(int width, int height)
  {
    // Array.newInstance with {height, width} yields height rows of width bytes, each cell starting
    // at zero.
    this.cells = ((byte[][]) Array.newInstance(Byte.TYPE,
            new int[]{height, width}));
    this.width = width;
    this.height = height;
  }

  public byte get(int x, int y)
  {
    return this.cells[y][x];
  }

  public int getHeight()
  {
    return this.height;
  }

  public int getWidth()
  {
    return this.width;
  }

  @Override
  public String toString()
  {
    // Initial capacity covers two characters per cell plus a margin; the newline per row may make
    // the builder grow.
    StringBuilder result = new StringBuilder(2 * this.width * this.height + 2);
    for (int y = 0; y < this.height; ++y)
    {
      byte[] row = this.cells[y];
      for (int x = 0; x < this.width; ++x)
      {
        switch (row[x])
        {
          case 0:
            result.append(" 0");
            break;
          case 1:
            result.append(" 1");
            break;
          // Any value other than 0 or 1, such as -1, prints as two spaces, so such cells show
          // blank.
          default:
            result.append("  ");
        }
      }

      result.append('\n');
    }
    return result.toString();
  }

  /**
   * Returns the internal array itself, so writes through it change this matrix.
   */
  public byte[][] getCells()
  {
    return this.cells;
  }

  public void set(int x, int y, int value)
  {
    this.cells[y][x] = ((byte) value);
  }

  public void set(int x, int y, boolean value)
  {
    this.cells[y][x] = ((byte) (value ? 1 : 0));
  }

  public void fill(byte value)
  {
    for (byte[] arrValue : this.cells)
    {
      Arrays.fill(arrValue, value);
    }
  }
}
