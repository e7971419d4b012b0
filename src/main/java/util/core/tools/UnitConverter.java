package util.core.tools;

import java.util.Locale;

/**
 * Maps the steps of a selector to amounts and back. The scale lists units: each row gives the
 * unit's size, then the counts of that unit that are steps, e.g. { 60, 1, 2, 5 } for 1, 2 and 5
 * minutes in seconds. Steps run from 0 up through all rows; between two steps the amount is
 * interpolated. Each row's unit is named by the names array, in the same order.
 */
public class UnitConverter {

    /** A step with its amount; toString gives the amount in the step's unit, e.g. "45 min". */
    public class Conversion {
        public final float step;
        public final float amount;
        private final int unit;

        Conversion(float step, float amount, int unit) {
            this.step = step;
            this.amount = amount;
            this.unit = unit;
        }

        @Override
        public String toString() {
            float count = amount / sizes[unit];
            String name = unit < names.length ? names[unit] : "";
            if (Math.abs(count - Math.round(count)) < 0.05f)
                return Math.round(count) + " " + name;
            return String.format(Locale.getDefault(), "%.1f %s", count, name);
        }
    }

    private final float[] amounts;
    private final int[] units;
    private final float[] sizes;
    private final String[] names;

    public UnitConverter(int[][] scale, String[] names) {
        this.names = names == null ? new String[0] : names;
        int n = 0;
        for (int[] row : scale)
            n += row.length - 1;
        amounts = new float[n];
        units = new int[n];
        sizes = new float[scale.length];
        int i = 0;
        for (int u = 0; u < scale.length; u++) {
            sizes[u] = scale[u][0];
            for (int c = 1; c < scale[u].length; c++) {
                amounts[i] = scale[u][c] * sizes[u];
                units[i++] = u;
            }
        }
    }

    /** The amount at a step; steps outside the scale are taken at its ends. */
    public Conversion forStep(float step) {
        int last = amounts.length - 1;
        float s = Math.max(0f, Math.min(last, step));
        int i = (int) Math.floor(s);
        float frac = s - i;
        float amount = i < last ? amounts[i] + frac * (amounts[i + 1] - amounts[i]) : amounts[last];
        return new Conversion(s, amount, units[i]);
    }

    /**
     * The step of an amount. Amounts above the scale give the last step; amounts below the first
     * step give a step between -1 (nothing) and 0, which refineStep turns into a fraction.
     */
    public Conversion forAmount(float amount) {
        int last = amounts.length - 1;
        if (amount <= amounts[0])
            return new Conversion(Math.max(-1f, amount / amounts[0] - 1f), amount, units[0]);
        if (amount >= amounts[last])
            return new Conversion(last, amount, units[last]);
        int i = 0;
        while (amounts[i + 1] <= amount)
            i++;
        float step = i + (amount - amounts[i]) / (amounts[i + 1] - amounts[i]);
        return new Conversion(step, amount, units[i]);
    }

    /** For a step below the first one (-1 to 0), the part of the first step's amount it stands for (0 to 1). */
    public float refineStep(float step) {
        return step < 0 ? step + 1f : step;
    }
}
