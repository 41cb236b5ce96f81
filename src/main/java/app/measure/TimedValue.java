/*
 * Mutable pair of an epoch-millisecond timestamp and an int value, with a shared comparator for
 * sorting by time.
 */
package app.measure;

import java.util.Comparator;
import java.util.Date;

public class TimedValue
{
    public long timestamp;
    public int value;

    public TimedValue() {
        timestamp = 0;
        value = 0;
    }
    public TimedValue(long time, int value) {
        this.timestamp = time;
        this.value = value;
    }

    public String toString() {
        return new Date(timestamp).toString() + " Value: " + value;
    }

    /**
     * Raw Comparator that sorts by ascending timestamp. It compares the longs instead of
     * subtracting them, and it throws ClassCastException for any element that is not a TimedValue.
     */
    public static Comparator BY_TIME = new Comparator() {
        public int compareTimes(TimedValue a, TimedValue b) {
            return a.timestamp < b.timestamp ? -1
                 : a.timestamp == b.timestamp ?  0
                 : 1;
        }
        public int compare(Object a, Object b) { return compareTimes((TimedValue)a, (TimedValue)b); }
    };
}
