/*
 * Scores a ByteMatrix of 0 and 1 cells with four penalty rules and decides which cells a numbered
 * mask pattern selects. The four penalty methods each read the matrix through getCells and return
 * independent scores a caller can sum; the two range helpers serve only finderPenalty, and
 * runPenaltyDirection serves only runPenalty. isMaskedCell depends only on pattern number and
 * coordinates.
 */
package app.qrcode.matrix;

final class MatrixMaskPenalty
{
  static int runPenalty(ByteMatrix matrix)
  {
    // Sums a row scan and a column scan, so a long run is scored in whichever direction it lies.
    return runPenaltyDirection(matrix, true) + runPenaltyDirection(matrix, false);
  }

  // Counts 2x2 blocks of the same color.
  static int blockPenalty(ByteMatrix matrix)
  {
    byte[][] cells = matrix.getCells();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;

    // Loops stop one short of each edge because a block reaches one cell right and down;
    // overlapping blocks each count, so a 3x3 single-color area gives 4 blocks, 12 points.
    for (int y = 0; y < height - 1; ++y)
    {
      byte[] row = cells[y];

      for (int x = 0; x < width - 1; ++x)
      {
        byte value = row[x];
        if (value == row[x + 1] && value == cells[y + 1][x] && value == cells[y + 1][x + 1])
        {
          ++penalty;
        }
      }
    }

    return 3 * penalty;
  }

  // Counts 1:1:3:1:1 patterns with four light cells on either side, in rows and columns.
  static int finderPenalty(ByteMatrix matrix)
  {
    byte[][] cells = matrix.getCells();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;

    for (int y = 0; y < height; ++y)
    {
      for (int x = 0; x < width; ++x)
      {
        byte[] row = cells[y];
        // The x + 6 test comes first so short-circuiting keeps row[x + 6] in bounds; the light
        // margin may sit before or after the pattern, but a match counts once.
        if (x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1 && row[x + 4] == 1 &&
                row[x + 5] == 0 && row[x + 6] == 1 && (isRangeClear(row, x - 4, x) || isRangeClear(row, x + 7, x + 11)))
        {
          ++penalty;
        }

        if (y + 6 < height && cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1 &&
                cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0 && cells[y + 6][x] == 1 &&
                (isColumnRangeClear(cells, x, y - 4, y) || isColumnRangeClear(cells, x, y + 7, y + 11)))
        {
          ++penalty;
        }
      }
    }

    return 40 * penalty;
  }

  // Penalizes the deviation of the dark cell ratio from one half.
  static int balancePenalty(ByteMatrix matrix)
  {
    byte[][] cells = matrix.getCells();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int numDarkCells = 0;

    for (int y = 0; y < height; ++y)
    {
      byte[] row = cells[y];

      for (int x = 0; x < width; ++x)
      {
        if (row[x] == 1)
        {
          ++numDarkCells;
        }
      }
    }

    int numTotalCells = matrix.getHeight() * matrix.getWidth();
    // Twice the dark count minus the total, over the total, is twice the deviation from one half,
    // so times ten gives whole 5% steps, truncated: 250 dark of 441 cells gives 59 * 10 / 441 = 1,
    // then 10 points.
    int fivePercentVariances = Math.abs((numDarkCells << 1) - numTotalCells) * 10 / numTotalCells;
    return fivePercentVariances * 10;
  }

  private static boolean isRangeClear(byte[] bytes, int a, int b)
  {
    // The range is clipped to the row, so cells past an edge count as light; for a pattern at x =
    // 0 the left range is empty and therefore clear.
    int from = Math.max(a, 0);
    int to = Math.min(b, bytes.length);

    for (int i = from; i < to; ++i)
    {
      if (bytes[i] == 1)
      {
        return false;
      }
    }

    return true;
  }

  private static boolean isColumnRangeClear(byte[][] bytes, int j, int a, int b)
  {
    int from = Math.max(a, 0);
    // Same clipping as isRangeClear, applied down column j.
    int to = Math.min(b, bytes.length);

    for (int i = from; i < to; ++i)
    {
      if (bytes[i][j] == 1)
      {
        return false;
      }
    }

    return true;
  }

  static boolean isMaskedCell(int maskPattern, int x, int y)
  {
    int intermediate;
    switch (maskPattern)
    {
      case 0:
        intermediate = (x + y) & 0x1;
        break;
      case 1:
        intermediate = y & 0x1;
        break;
      case 2:
        intermediate = x % 3;

        break;
      case 3:
        intermediate = (x + y) % 3;

        break;
      case 4:
        intermediate = y / 2 + x / 3;
        intermediate &= 0x1;
        break;
      case 5:
        intermediate = x * y;
        intermediate = (intermediate & 0x1) + intermediate % 3;
        break;
      case 6:
        intermediate = x * y;
        intermediate = ((intermediate & 0x1) + intermediate % 3) & 0x1;
        break;
      case 7:
        intermediate = (x * y % 3 + (x + y & 0x1)) & 0x1;
        break;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " +
                maskPattern);
    }

    // True marks a selected cell: pattern 0 at (1, 1) gives 2 & 1 = 0, so true, while (1, 2) gives
    // 1, so false.
    return intermediate == 0;
  }

  // Penalizes runs of five or more same-colored cells, along rows (true) or columns (false).
  private static int runPenaltyDirection(ByteMatrix matrix, boolean direction)
  {
    int numOuter = direction ? matrix.getHeight() : matrix.getWidth();
    int numInner = direction ? matrix.getWidth() : matrix.getHeight();
    byte[][] cells = matrix.getCells();
    int penalty = 0;

    for (int i = 0; i < numOuter; ++i)
    {
      int numSameBitCells = 0;
      // -1 equals neither 0 nor 1, so the first cell of each line always starts a new run.
      byte prevBit = -1;

      for (int j = 0; j < numInner; ++j)
      {
        byte bit = direction ?
                cells[i][j] :
                cells[j][i];

        if (bit == prevBit)
        {
          ++numSameBitCells;
        } else
        {
          if (numSameBitCells >= 5)
          {
            // A run of n cells scores 3 + (n - 5), so a run of 7 adds 5.
            penalty += 3 + (numSameBitCells - 5);
          }

          numSameBitCells = 1;
          prevBit = bit;
        }
      }

      // A run reaching the end of the line has no later color change, so it is scored here.
      if (numSameBitCells >= 5)
      {
        penalty += 3 + (numSameBitCells - 5);
      }
    }

    return penalty;
  }
}
