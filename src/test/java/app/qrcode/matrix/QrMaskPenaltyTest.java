package app.qrcode.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The four mask penalty rules scored on small matrices, and the mask patterns.
 */
public class QrMaskPenaltyTest {

    @Test
    public void uniformMatrixScoresRunsBlocksAndBalance() {
        ByteMatrix m = new ByteMatrix(7, 7);
        m.fill((byte) 0);
        // every row and column is one run of 7: 3 + 2 each, 14 lines
        assertEquals(70, MatrixMaskPenalty.runPenalty(m));
        // 6 x 6 equal 2x2 blocks, 3 each
        assertEquals(108, MatrixMaskPenalty.blockPenalty(m));
        // no dark cell: ten 5% steps off one half
        assertEquals(100, MatrixMaskPenalty.balancePenalty(m));
        assertEquals(0, MatrixMaskPenalty.finderPenalty(m));
    }

    @Test
    public void finderPatternWithLightSideCountsOnce() {
        ByteMatrix m = new ByteMatrix(15, 1);
        m.fill((byte) 0);
        int[] pattern = {1, 0, 1, 1, 1, 0, 1};
        for (int x = 0; x < pattern.length; x++) m.set(4 + x, 0, pattern[x]);
        // light on both sides still counts once
        assertEquals(40, MatrixMaskPenalty.finderPenalty(m));
        m.set(1, 0, 1);
        assertEquals(40, MatrixMaskPenalty.finderPenalty(m));
        // dark cells within four cells on both sides: no finder pattern
        m.set(12, 0, 1);
        assertEquals(0, MatrixMaskPenalty.finderPenalty(m));
    }

    @Test
    public void maskPatternsAndBadPattern() {
        assertTrue(MatrixMaskPenalty.isMaskedCell(0, 1, 1));
        assertFalse(MatrixMaskPenalty.isMaskedCell(0, 1, 2));
        assertTrue(MatrixMaskPenalty.isMaskedCell(5, 2, 3));
        assertFalse(MatrixMaskPenalty.isMaskedCell(5, 1, 1));
        try {
            MatrixMaskPenalty.isMaskedCell(8, 0, 0);
            throw new AssertionError("pattern 8 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
