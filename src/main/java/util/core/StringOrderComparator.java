package util.core;

import java.util.Comparator;

/**
 * Orders names as a reader expects: case does not count, except to break a tie.
 */
public class StringOrderComparator implements Comparator<String> {
    @Override
    public int compare(String left, String right) {
        int result = left.compareToIgnoreCase(right);
        return (result != 0) ? result : left.compareTo(right);
    }
}
