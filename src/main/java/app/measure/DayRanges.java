/*
 * Fixed ascending list of day counts, from 1 up to 1095.
 */
package app.measure;

public abstract class DayRanges {
    public static final int[] DAY_SPANS = {
        1, 7, 31, 90, 180, 365, 1095
    };
}
