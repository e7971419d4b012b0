package lib.common.util;

import java.util.ArrayList;

/**
 * Durations on a selector scale. Each row starts with a unit in minutes followed by the multiples
 * of that unit offered, and each row has the name of its unit (plural); the steps are numbered
 * 0, 1, 2 ... from the shortest on, e.g. {60, 1, 2} gives "1 hours" and "2 hours".
 */
public class TimeScale {

    /** One duration of the scale: its position, its length in minutes and its text. */
    public static class Step {
        public final float value;
        public final float minutes;
        private final String text;

        Step(float value, float minutes, String text) {
            this.value = value;
            this.minutes = minutes;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final Step[] steps;

    public TimeScale(int[][] rows, String[] unitNames) {
        ArrayList<Step> list = new ArrayList<>();
        for (int r = 0; r < rows.length; r++) {
            int unit = rows[r][0];
            for (int m = 1; m < rows[r].length; m++)
                list.add(new Step(list.size(), (float) unit * rows[r][m], rows[r][m] + " " + unitNames[r]));
        }
        steps = list.toArray(new Step[0]);
    }

    /** The step at the selector position, rounded and kept within the scale. */
    public Step valueFor(float value) {
        int i = Math.round(value);
        return steps[Math.max(0, Math.min(steps.length - 1, i))];
    }

    /** The step whose duration lies nearest to the given minutes. */
    public Step stepFor(float minutes) {
        Step best = steps[0];
        for (Step s : steps)
            if (Math.abs(s.minutes - minutes) < Math.abs(best.minutes - minutes)) best = s;
        return best;
    }
}
