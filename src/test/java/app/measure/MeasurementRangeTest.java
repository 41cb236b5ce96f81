package app.measure;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import jp.belrovan.simpleweight.AppTestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The graph's rules in the store: bounds, averages per period, nearest plot, streak. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementRangeTest {

    private Context context;
    private MeasurementStore store;

    @Before
    public void freshStore() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        store = MeasurementStore.getInstance(context);
        store.ensureLoaded(context);
    }

    /** Local time on a day of 2025 (month 1 to 12). */
    private static long at(int month, int day, int hour) {
        return new GregorianCalendar(2025, month - 1, day, hour, 0).getTimeInMillis();
    }

    private List<TimedValue> walk(boolean weights, long start, long end, int period) {
        store.setRange(weights, start, end, period);
        List<TimedValue> values = new ArrayList<>();
        for (TimedValue v = store.nextEntry(); v != null; v = store.nextEntry()) {
            values.add(v);
        }
        return values;
    }

    @Test
    public void boundsCoverTheWindowOrTheWeightsAroundItAndTheTarget() {
        AppSettings.getInstance(context).setUserTargetWeight(60000);
        TimedValue min = new TimedValue();
        TimedValue max = new TimedValue();
        store.fillWeightBounds(min, max, at(1, 1, 0), at(12, 31, 0), true);
        assertEquals(60000, min.value);   // no weights: the target alone
        assertEquals(60000, max.value);

        store.addPair(70000, 0, at(1, 1, 12));
        store.addPair(68000, 0, at(1, 2, 12));
        store.addPair(72000, 0, at(3, 1, 12));
        min = new TimedValue();
        max = new TimedValue();
        store.fillWeightBounds(min, max, at(1, 1, 0), at(1, 31, 0), false);
        assertEquals(68000, min.value);
        assertEquals(70000, max.value);

        // No weight in February: the weights either side of it, which the line joins.
        min = new TimedValue();
        max = new TimedValue();
        store.fillWeightBounds(min, max, at(2, 1, 0), at(2, 28, 0), false);
        assertEquals(68000, min.value);
        assertEquals(72000, max.value);
        min = new TimedValue();
        max = new TimedValue();
        store.fillWeightBounds(min, max, at(2, 1, 0), at(2, 28, 0), true);
        assertEquals(60000, min.value);
    }

    @Test
    public void longSpansWalkAveragesPerWeekMonthAndQuarter() {
        int[] monthValue = {0, 60000, 61000, 62000, 63000};
        int[] days = {0, 31, 28, 31, 30};
        for (int m = 1; m <= 4; m++) {
            for (int d = 1; d <= days[m]; d++) {
                store.addPair(monthValue[m], monthValue[m] / 3, at(m, d, 12));
            }
        }

        // Months, from the one before the start's month to the end's month.
        List<TimedValue> months = walk(true, at(2, 15, 0), at(4, 20, 0), 31);
        assertEquals(4, months.size());
        for (int m = 1; m <= 4; m++) {
            assertEquals(monthValue[m], months.get(m - 1).value);
            assertEquals(m, DateUtils.monthOfYear(new java.util.Date(months.get(m - 1).timestamp)));
        }
        // Body fat first, then the weights of the same span: each walks its own list.
        assertEquals(20000, walk(false, at(2, 15, 0), at(4, 20, 0), 31).get(0).value);
        assertEquals(60000, walk(true, at(2, 15, 0), at(4, 20, 0), 31).get(0).value);

        List<TimedValue> quarters = walk(true, at(4, 10, 0), at(4, 20, 0), 90);
        assertEquals(2, quarters.size());
        assertEquals((31 * 60000 + 28 * 61000 + 31 * 62000) / 90, quarters.get(0).value);
        assertEquals(63000, quarters.get(1).value);

        List<TimedValue> weeks = walk(true, at(2, 12, 0), at(2, 26, 0), 7);
        assertEquals(4, weeks.size());   // the week before, then three weeks to the 26th
        assertEquals(61000, weeks.get(1).value);

        assertEquals(31 + 28 + 31 + 30, walk(true, at(1, 1, 0), at(4, 30, 23), 0).size());   // raw again

        store.addPair(65000, 0, at(4, 30, 13));   // a new weight changes its month's average
        assertEquals(63064, walk(true, at(2, 15, 0), at(4, 20, 0), 31).get(3).value);
    }

    @Test
    public void tapPicksTheNearestPlotOrTheNearestAverage() {
        store.addPair(60000, 0, at(1, 1, 12));
        store.addPair(61000, 0, at(1, 2, 12));
        store.addPair(65000, 0, at(1, 20, 12));
        float xScale = 1f / 3_600_000;   // a pixel an hour
        TimedValue nearest = store.nearestWeight(new TimedValue(at(1, 2, 0), 60800), xScale, 1f / 1000, false);
        assertEquals(at(1, 2, 12), nearest.timestamp);

        walk(true, at(1, 8, 0), at(1, 31, 0), 7);   // the drawn weekly averages
        TimedValue average = store.nearestWeight(new TimedValue(at(1, 19, 0), 65000), xScale, 1f / 1000, true);
        assertEquals(at(1, 20, 12), average.timestamp);
        assertEquals(65000, average.value);
        average = store.nearestWeight(new TimedValue(at(1, 3, 0), 60000), xScale, 1f / 1000, true);
        assertEquals(60500, average.value);   // the week of the 1st and 2nd
    }

    @Test
    public void streakCountsDaysThatStartAtThreeInTheMorning() {
        store.addPair(60000, 0, at(3, 10, 20));
        assertEquals(0, store.consecutiveDayStreak());   // one weight alone
        store.addPair(60000, 0, at(3, 12, 1));    // 01:00 still counts as the 11th
        store.addPair(60000, 0, at(3, 12, 20));
        store.addPair(60000, 0, at(3, 12, 22));   // a second weight the same day
        assertEquals(3, store.consecutiveDayStreak());
        store.addPair(60000, 0, at(3, 14, 8));    // the 13th is missing
        assertEquals(1, store.consecutiveDayStreak());
    }
}
