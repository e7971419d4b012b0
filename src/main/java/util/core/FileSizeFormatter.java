package util.core;

import java.util.Locale;

/**
 * Short texts for byte counts ("1.5 MB") and play times ("1:02:03").
 */
public final class FileSizeFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FileSizeFormatter() {
    }

    /** A byte count with a unit: bytes as a whole number, larger units with one decimal. */
    public static String format(long bytes) {
        if (bytes < 1024) return bytes + " " + UNITS[0];
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    /** A time in ms as m:ss or h:mm:ss, with tenths of a second when asked. */
    public static String format(long millis, boolean tenths) {
        if (millis < 0) millis = 0;
        long seconds = millis / 1000;
        long h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
        String text = h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
        return tenths ? text + "." + (millis % 1000) / 100 : text;
    }
}
