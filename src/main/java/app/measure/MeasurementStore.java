/*
 * Keeps one process-wide cache of timed weight and body-fat readings and answers chart and
 * statistics queries over them. The readings are loaded from and saved to two binary files of
 * 12-byte records, each a long timestamp followed by an int value. Most lookups assume each list
 * runs oldest first; addSorted inserts in that order, while addMeasurement appends at the current
 * time. ensureLoaded or reset must run before readings are added or edited, because the lists are
 * null until then. Charts call setRange, which either places a cursor in a raw list or builds
 * per-period averages, and then call nextEntry until it returns null; every caller of the single
 * instance shares that cursor.
 */
package app.measure;

import android.content.Context;

import app.settings.AppSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import static android.text.format.DateUtils.DAY_IN_MILLIS;

public class MeasurementStore {

    private static final String LOG_TAG = "DataHandler";

    /**
     * Created on the first getInstance call and then returned to every caller, so all screens
     * share the same lists and the same iteration cursor.
     */
    private static MeasurementStore instance;

    /**
     * Raw readings, each a TimedValue holding a millisecond timestamp and an integer value; the
     * lookups below treat index 0 as the oldest.
     */
    private ArrayList weights;
    private ArrayList bodyFats;
    /**
     * Per-period means built by applyRange; set back to null when setRange is called with period
     * type 0.
     */
    private ArrayList averagedList;
    /**
     * The list nextEntry reads: one of the raw lists after seekTo, or averagedList after
     * applyRange.
     */
    private ArrayList activeList;

    /**
     * Let ensureLoaded read each file at most once until reset clears them.
     */
    private boolean weightsLoaded;
    private boolean bodyFatsLoaded;

    /**
     * Chooses which raw list applyRange averages; setRange with type 0 stores false here, but
     * seekTo takes its own parameter.
     */
    private boolean useWeights;

    /**
     * Iteration cursor for nextEntry: position is the next index in activeList, count is that
     * list's size when the range was set, and endTime is the last timestamp that may be returned.
     */
    private int position;
    private int count;
    private long endTime;

    /**
     * The last averaged range requested; rangeEnd limits how many periods applyRange builds, and
     * all three are zeroed when the averages are dropped.
     */
    private int rangeType;
    private long rangeStart;
    private long rangeEnd;

    private AppSettings settings;

    private MeasurementStore(Context context) {
        settings = AppSettings.getInstance(context);
    }

    public static MeasurementStore getInstance(Context context) {
        if (instance == null) {
            // Only the application context reaches the constructor, so the settings are fetched
            // with a context that lives as long as the process.
            instance = new MeasurementStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Load weight and body-fat data from internal storage if not already in memory.
     */
    public void ensureLoaded(Context ctx) {
        if (!weightsLoaded) {
            // The empty list is assigned before loading because loadFromFile appends to this
            // field. A missing or unreadable file leaves the list empty rather than null, and the
            // flag is set either way, so a failed read is not retried until reset.
            weights = new ArrayList();
            loadFromFile(ctx, false);
            weightsLoaded = true;
        }
        if (!bodyFatsLoaded) {
            bodyFats = new ArrayList();
            loadFromFile(ctx, true);
            bodyFatsLoaded = true;
        }
    }

    /**
     * Drop cached data and reload from disk.
     */
    public void reset(Context ctx) {
        // Clearing the flags and lists makes ensureLoaded read both files again, which discards
        // any changes made in memory since the last save.
        weightsLoaded = false;
        bodyFatsLoaded = false;
        weights = null;
        bodyFats = null;
        ensureLoaded(ctx);
    }

    /**
     * Persist the weight list, and the body-fat list when enabled, to internal storage.
     */
    public void save(Context ctx) {
        // Each call rewrites a whole file from its list; while the body-fat setting is off, the
        // body-fat file is left as it is on disk.
        writeToFile(weights, false, ctx);
        if (settings.isBodyFatOn()) {
            writeToFile(bodyFats, true, ctx);
        }
    }

    public boolean hasBodyFat() {
        return bodyFats != null && bodyFats.size() > 0;
    }

    /** Returns the first (oldest) weight record timestamp, 0 if none. */
    public long firstWeightTime() {
        // Reads index 0 as the oldest reading, relying on the ascending order of the list.
        return (weights != null && weights.size() > 0) ? ((TimedValue) weights.get(0)).timestamp : 0;
    }

    /** Returns the last (newest) weight record timestamp, 0 if none. */
    public long lastWeightTime() {
        if (weights != null && weights.size() > 0) {
            return ((TimedValue) weights.get(weights.size() - 1)).timestamp;
        }
        return 0;
    }

    /** Fills min and max with the body-fat bounds in [start, end] for chart rendering. */
    public void fillBodyFatBounds(TimedValue min, TimedValue max, long start, long end) {
        computeBounds(min, max, bodyFats, start, end, false);
    }

    /** Fills min and max with the weight bounds in [start, end], optionally including the target weight. */
    public void fillWeightBounds(TimedValue min, TimedValue max, long start, long end, boolean includeTarget) {
        computeBounds(min, max, weights, start, end, includeTarget);
    }

    /**
     * Only min is reset here. The caller must preset max.value no higher than any expected value,
     * since max is only compared. When entries exist but none fall in [start, end], the range is
     * widened to the entries on either side, which the line across the window joins. Scanning
     * newest first with strict comparisons keeps the newest timestamp among equal extremes. With
     * no entries, both become the target weight or 0.
     */
    private void computeBounds(TimedValue min, TimedValue max, ArrayList list, long start, long end, boolean includeTarget) {
        int n = list.size();
        // Integer.MAX_VALUE marks that no value has been seen yet, and the check after the loop
        // uses it to detect an empty window.
        min.value = Integer.MAX_VALUE;
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                TimedValue entry = (TimedValue) list.get(n - 1 - i);
                if (start <= entry.timestamp && entry.timestamp <= end) {
                    if (max.value < entry.value) { max.timestamp = entry.timestamp; max.value = entry.value; }
                    if (entry.value < min.value) { min.timestamp = entry.timestamp; min.value = entry.value; }
                }
            }
            // Example: entries at times 10 and 50 with values 80000 and 82000, and a window of 20
            // to 40, match nothing, so the window becomes 10 to 50 and yields min 80000 and max
            // 82000. When start is not after end, every entry lies before start or after end, so
            // at least one neighbour exists and the second pass finds it.
            if (min.value == Integer.MAX_VALUE) {
                TimedValue before = findBefore(start, list);
                TimedValue after = findAfter(end, list);
                computeBounds(min, max, list, before != null ? before.timestamp : start, after != null ? after.timestamp : end, includeTarget);
                return;
            }
            // The target only widens the range taken from the data; for example, a min of 80000
            // with a target of 75000 becomes 75000.
            if (includeTarget) {
                int target = settings.getUserTargetWeight();
                if (target < min.value) min.value = target;
                if (max.value < target) max.value = target;
            }
        } else if (includeTarget) {
            min.value = max.value = settings.getUserTargetWeight();
        } else {
            max.value = 0;
            min.value = 0;
        }
    }

    /** Returns the nearest weight to the given query point using weighted Euclidean distance. */
    public TimedValue nearestWeight(TimedValue query, float xScale, float yScale, boolean averaged) {
        if (weights == null) return null;
        int n = weights.size();
        if (n == 0) return null;
        // A single weight is returned without any distance check, even when averaged points were
        // asked for.
        if (n == 1) return getFirstWeight();

        TimedValue prev;
        TimedValue next;

        if (averaged) {
            // Averaged points: the two bracketing the query in the list the last setRange with a
            // period type built.
            if (averagedList == null || averagedList.isEmpty()) return null;
            int[] bounds = binarySearchBounds(averagedList, query.timestamp);
            prev = (TimedValue) averagedList.get(bounds[0]);
            next = (TimedValue) averagedList.get(bounds[1]);
        } else {
            // The pair is the last entry before the query time and the first entry at or after it;
            // a query earlier than every entry gives the two oldest, and one later than every
            // entry gives the two newest.
            int[] bounds = binarySearchBounds(weights, query.timestamp);
            prev = (TimedValue) weights.get(bounds[0]);
            next = (TimedValue) weights.get(bounds[1]);
        }

        // The comparison is strict, so when both distances are equal the later point is returned.
        boolean closerToPrev = weightedDistance(query, prev, xScale, yScale) < weightedDistance(query, next, xScale, yScale);
        return closerToPrev ? prev : next;
    }

    public boolean hasWeights() {
        return weights != null && weights.size() > 0;
    }

    public TimedValue getLatest() {
        if (weights == null || weights.size() <= 0) return null;
        return (TimedValue) weights.get(weights.size() - 1);
    }

    public TimedValue getFirstWeight() {
        if (weights == null || weights.size() <= 0) return null;
        return (TimedValue) weights.get(0);
    }

    public long addWeight(int value) {
        return addMeasurement(value, 0);
    }

    public long addMeasurement(int value, int bodyFat) {
        // The new reading goes at the end of the list, which is its sorted place as long as no
        // stored timestamp is later than now.
        long now = new Date().getTime();
        // A weight outside 10000 to 300000 returns 0 and adds nothing. Body fat outside 1000 to
        // 89000 is skipped while the weight is still added, which is how the 0 passed by addWeight
        // leaves body fat out. The lists must already be loaded.
        if (10000 <= value && value <= 300000) {
            weights.add(new TimedValue(now, value));
            if (1000 <= bodyFat && bodyFat <= 89000) {
                bodyFats.add(new TimedValue(now, bodyFat));
            }
            return now;
        }
        return 0L;
    }

    public int weightCount() {
        return weights == null ? 0 : weights.size();
    }

    public int bodyFatCount() {
        return bodyFats == null ? 0 : bodyFats.size();
    }

    public TimedValue findWeightExact(long timestamp) {
        return findExact(timestamp, weights);
    }

    public TimedValue findBodyFatExact(long timestamp) {
        return findExact(timestamp, bodyFats);
    }

    public void updateMeasurement(int value, int bodyFat, long timestamp) {
        // Body fat is touched only when a weight already exists at exactly this timestamp and has
        // been updated; an existing body-fat entry at that time is then overwritten, or else a new
        // one is inserted in order.
        if (10000 <= value && value <= 300000 && updateValue(value, timestamp, weights)) {
            if (1000 <= bodyFat && bodyFat <= 89000) {
                TimedValue existingBf = findBodyFatExact(timestamp);
                if (existingBf != null) {
                    updateValue(bodyFat, timestamp, bodyFats);
                } else {
                    addSorted(new TimedValue(timestamp, bodyFat), bodyFats);
                }
            }
        }
    }

    public void updateWeight(int value, long timestamp) {
        // Out-of-range values, and timestamps with no stored weight, are ignored without any
        // signal to the caller.
        if (10000 <= value && value <= 300000) {
            updateValue(value, timestamp, weights);
        }
    }

    public TimedValue getBodyFatBefore(long timestamp) {
        return findBefore(timestamp, bodyFats);
    }

    /**
     * Returns true when at least five weights exist and either there is no body fat at all or none
     * of the five newest weights has a body-fat entry with the same timestamp. For example, six
     * weights with body fat recorded alongside the third newest give false.
     */
    public boolean hasEnoughRecords() {
        int size = weightCount();
        boolean enough = false;
        if (5 <= size) {
            if (bodyFatCount() > 0) {
                int i = 0;
                while (true) {
                    if (i >= 5) {
                        enough = true;
                        break;
                    }
                    TimedValue bodyFat = findBodyFatExact(((TimedValue) weights.get((size - i) - 1)).timestamp);
                    if (bodyFat != null && 0 < bodyFat.timestamp) {
                        break;
                    }
                    i++;
                }
            } else {
                enough = true;
            }
        }
        return enough;
    }

    public long addPair(int value, int bodyFat, long timestamp) {
        if (10000 <= value && value <= 300000) {
            // addSorted returns 0 when it refuses the weight, and the body fat is then not added
            // either. An out-of-range weight returns the timestamp unchanged and adds nothing.
            long result = addSorted(new TimedValue(timestamp, value), weights);
            if (0 < result && 1000 <= bodyFat && bodyFat <= 89000) {
                result = addSorted(new TimedValue(timestamp, bodyFat), bodyFats);
            }
            return result;
        }
        return timestamp;
    }

    public long addWeightTimed(int value, long timestamp) {
        if (10000 <= value && value <= 300000) {
            // Passing 0 as body fat falls below its 1000 minimum, so only the weight is inserted.
            return addPair(value, 0, timestamp);
        }
        return timestamp;
    }

    public TimedValue getWeightBefore(long timestamp) {
        return findBefore(timestamp, weights);
    }

    public TimedValue getWeightAfter(long timestamp) {
        return findAfter(timestamp, weights);
    }

    /** Returns the number of days between the two newest weights, -1 if there are fewer than two. */
    public int daysSincePreviousWeight() {
        if (weightCount() < 2) {
            return -1;
        }
        TimedValue latest = getLatest();
        // findBefore returns only strictly older entries, so if no weight is older than the newest
        // timestamp the result is -1.
        TimedValue previous = getWeightBefore(latest.timestamp);
        if (previous == null) {
            return -1;
        }
        // Days start at 03:00
        Date latestDay = DateUtils.startOfDay(new Date(latest.timestamp - 10800000L));
        Date previousDay = DateUtils.startOfDay(new Date(previous.timestamp - 10800000L));
        return (int) Math.floor((latestDay.getTime() - previousDay.getTime()) / DAY_IN_MILLIS);
    }

    /** Counts the consecutive days, ending with the newest weight, on which a weight was recorded. */
    public int consecutiveDayStreak() {
        int size = weightCount();
        // Fewer than two weights give 0.
        if (size < 2) {
            return 0;
        }
        Calendar calendar = new GregorianCalendar();
        TimedValue current = getLatest();
        int checked = 1;
        int streak = 1;
        // checked counts the entries visited, so the walk stops after the oldest one; readings on
        // the same shifted day leave the streak unchanged.
        while (checked < size) {
            TimedValue previous = getWeightBefore(current.timestamp);
            if (previous == null || previous.timestamp == 0L) {
                break;
            }
            // Days start at 03:00
            Date currentDate = new Date(current.timestamp - 10800000L);
            Date previousDate = new Date(previous.timestamp - 10800000L);
            calendar.setTime(currentDate);
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTime(previousDate);
            int previousYear = calendar.get(Calendar.YEAR);
            int previousMonth = calendar.get(Calendar.MONTH);
            int previousDay = calendar.get(Calendar.DAY_OF_MONTH);
            if (currentYear != previousYear || currentMonth != previousMonth || currentDay != previousDay) {
                // The day before the current entry's day
                calendar.setTime(new Date(current.timestamp - 97200000L));
                int dayBeforeYear = calendar.get(Calendar.YEAR);
                int dayBeforeMonth = calendar.get(Calendar.MONTH);
                int dayBeforeDay = calendar.get(Calendar.DAY_OF_MONTH);
                if (previousYear != dayBeforeYear || previousMonth != dayBeforeMonth || previousDay != dayBeforeDay) {
                    return streak;
                }
                streak++;
            }
            checked++;
            current = previous;
        }
        return streak;
    }

    public TimedValue getReferenceWeight() {
        if (weights == null || weights.size() <= 0) return null;

        TimedValue candidate = null;
        // The stored reference date is used only when a weight has exactly that timestamp;
        // otherwise, or when the date is 0 or less, the oldest weight is returned.
        if (0 < settings.getReferenceDate()) {
            candidate = findWeightExact(settings.getReferenceDate());
        }
        if (candidate == null) {
            candidate = getFirstWeight();
        }
        return candidate;
    }

    public boolean removeWeight(long timestamp) {
        return removeByTime(timestamp, weights);
    }

    public boolean removeBodyFat(long timestamp) {
        return removeByTime(timestamp, bodyFats);
    }

    /**
     * Returns copies, so callers cannot change stored readings through them. When the cursor
     * reaches count, or meets the first entry after endTime, it sets position to 0 and returns
     * null, so a further call starts over from index 0 rather than from the seek point.
     */
    public TimedValue nextEntry() {
        if (count <= position) {
            this.position = 0;
            return null;
        }

        TimedValue source = (TimedValue) activeList.get(position);
        TimedValue entry = new TimedValue(source.timestamp, source.value);

        this.position++;
        // position has already moved on, so the entry past endTime is consumed and then dropped by
        // the reset.
        if (entry != null && endTime < entry.timestamp) {
            this.position = 0;
            return null;
        }
        return entry;
    }

    /**
     * periodType 0 iterates raw entries; 31 selects months, 90 quarters, and any other value
     * weeks. Those types use the period before the one containing start. With a month type and
     * start on 15 March, the start of March minus one second falls in February, so the range
     * becomes the start to the end of February. The averages are built anew on every call, so
     * they follow weights added or changed since the last one.
     */
    public void setRange(boolean useWeights, long start, long end, int periodType) {
        // Type 0 drops any averages and places the cursor in a raw list; seekTo receives the
        // parameter rather than the field, so the list choice still follows the caller's flag.
        if (periodType == 0) {
            this.useWeights = false;
            if (averagedList != null) {
                averagedList = null;
                rangeType = 0;
                rangeStart = 0;
                rangeEnd = 0;
            }
            seekTo(useWeights, start, end);
            return;
        }

        this.useWeights = useWeights;
        rangeType = periodType;
        rangeStart = start;
        rangeEnd = end;

        Date requestedDate = new Date(start);
        Date clippedDate;
        if (periodType == 31) {
            clippedDate = DateUtils.startOfMonth(requestedDate);
        } else if (periodType != 90) {
            clippedDate = DateUtils.startOfWeek(requestedDate);
        } else {
            clippedDate = DateUtils.startOfQuarter(requestedDate);
        }

        // One second before the start of the current period falls in the previous period, and both
        // bounds of the range are taken from that instant.
        Date previousPeriodLastSecond = DateUtils.addSeconds(clippedDate, -1);
        Date resultStart;
        if (periodType == 31) {
            resultStart = DateUtils.startOfMonth(previousPeriodLastSecond);
        } else if (periodType != 90) {
            resultStart = DateUtils.startOfWeek(previousPeriodLastSecond);
        } else {
            resultStart = DateUtils.startOfQuarter(previousPeriodLastSecond);
        }

        long periodStart = resultStart.getTime();
        long periodEnd;
        if (periodType == 31) {
            periodEnd = DateUtils.endOfMonth(previousPeriodLastSecond).getTime();
        } else if (periodType != 90) {
            periodEnd = DateUtils.endOfWeek(previousPeriodLastSecond).getTime();
        } else {
            periodEnd = DateUtils.endOfQuarter(previousPeriodLastSecond).getTime();
        }
        // applyRange then steps period by period from this one up to rangeEnd.
        applyRange(periodStart, periodEnd, periodType);
    }

    /**
     * Builds averagedList: from the period [start, end] on to the one holding rangeEnd, one entry per
     * period with entries, at the mean of their times and values. nextEntry then walks it.
     */
    private void applyRange(long start, long end, int periodType) {
        // Each period rescans the whole source list, so the work grows with the number of periods
        // times the number of entries.
        ArrayList source = useWeights ? weights : bodyFats;
        averagedList = new ArrayList();
        while (start <= rangeEnd) {
            long timeSum = 0;
            long valueSum = 0;
            int n = 0;
            for (int i = 0; i < source.size(); i++) {
                TimedValue entry = (TimedValue) source.get(i);
                // Period ends are at 23:59:59.000, so the next period starts a second later.
                if (start <= entry.timestamp && entry.timestamp < end + 1000L) {
                    timeSum += entry.timestamp;
                    valueSum += entry.value;
                    n++;
                }
            }
            // Example: two readings at times t1 and t2 with values 80000 and 81001 give one entry
            // at (t1+t2)/2 with value 80500, since the long division truncates. Periods with no
            // readings add nothing.
            if (0 < n) {
                averagedList.add(new TimedValue(timeSum / n, (int) (valueSum / n)));
            }
            // The next period starts one second after this end, and its end is found from that
            // start using the same period type.
            start = end + 1000L;
            Date next = new Date(start);
            end = (periodType == 31 ? DateUtils.endOfMonth(next) : periodType != 90 ? DateUtils.endOfWeek(next) : DateUtils.endOfQuarter(next)).getTime();
        }
        activeList = averagedList;
        position = 0;
        count = averagedList.size();
        // endTime is set to the largest long so nextEntry never stops the averages early; count
        // alone ends the walk.
        endTime = Long.MAX_VALUE;
    }

    /**
     * Places the cursor on the newest entry older than start, so the first entry returned lies
     * just before the window; if start is before the oldest entry, iteration starts at index 0.
     * count covers the whole list, so endTime alone ends the walk. Example: with timestamps 10,
     * 20, 30 and 40 and a start of 25, the bounds are 1 and 2; 20 is before 25, so position is 1
     * and the entries come out as 20, 30 and, if end is at least 40, 40.
     */
    private void seekTo(boolean useWeights, long start, long end) {
        position = 0;
        endTime = end;
        activeList = useWeights ? weights : bodyFats;
        long firstTimestamp = firstTime(activeList);
        count = activeList.size();
        if (activeList.size() >= 1 && start >= firstTimestamp) {
            int[] bounds = binarySearchBounds(activeList, start);
            TimedValue first = (TimedValue) activeList.get(bounds[0]);
            TimedValue second = (TimedValue) activeList.get(bounds[1]);
            // The second bound is older than start only when start lies after the newest entry, so
            // iteration begins at the newest entry.
            if (second.timestamp < start) {
                position = bounds[1];
            } else if (first.timestamp < start) {
                position = bounds[0];
            } else {
                // This case arises only when the first bound is index 0, because
                // binarySearchBounds moves left only onto entries older than start; iteration
                // therefore starts at the oldest entry.
                int index = bounds[0];
                if (index > 0) {
                    position = index - 1;
                } else {
                    position = index;
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // File I/O
    // ------------------------------------------------------------------

    private void loadFromFile(Context ctx, boolean bodyFat) {
        String prefix = bodyFat ? "body_fat" : "weight";
        String filename = prefix + "_a.dat";
        ArrayList list = bodyFat ? bodyFats : weights;
        // Records are read as a long then an int, while the stream reports bytes left, and are
        // appended in file order. A missing file, as before the first save, is only logged. A
        // truncated final record throws an EOFException, which is caught, and the records read
        // before it are kept.
        try (FileInputStream is = ctx.openFileInput(filename)) {
            DataInputStream dis = new DataInputStream(is);
            while (dis.available() > 0) {
                list.add(new TimedValue(dis.readLong(), dis.readInt()));
            }
        } catch (FileNotFoundException e) {
            AppLog.log(LOG_TAG, e.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeToFile(ArrayList list, boolean bodyFat, Context ctx) {
        String prefix = bodyFat ? "body_fat" : "weight";
        String filename     = prefix + "_a.dat";
        String tmpFilename  = "tmp_" + filename;

        // Records go first to a temporary file in the cache directory, which is then renamed over
        // the stored file in the files directory, so the stored file is replaced only after every
        // record is written. A failed rename is logged and the previous file stays. On a write
        // error the temporary file is deleted and the stored file is left as it was.
        File publicFile = new File(ctx.getFilesDir(),  filename);
        File tmpFile    = new File(ctx.getCacheDir(),  tmpFilename);

        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new FileOutputStream(tmpFile));
            Iterator it = list.iterator();
            while (it.hasNext()) {
                TimedValue tv = (TimedValue) it.next();
                dos.writeLong(tv.timestamp);
                dos.writeInt(tv.value);
            }
            if (!tmpFile.renameTo(publicFile)) {
                AppLog.log(LOG_TAG, "Failed to move temp file to " + publicFile.getPath());
            }
        } catch (IOException e) {
            AppLog.log(LOG_TAG, "writeToFile failed: " + e);
            if (tmpFile.exists()) tmpFile.delete();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    AppLog.log(LOG_TAG, "Failed to close file: " + e);
                }
            }
        }
    }

    /**
     * Scans from the newest for the first entry older than the new one and inserts right after it.
     * For example, with 10, 20 and 30 a new 25 goes to index 2, giving 10, 20, 25, 30, and a new 5
     * goes to the front. Returns the timestamp, or 0 without adding anything when the timestamp
     * equals the oldest entry's and nothing is older.
     */
    private long addSorted(TimedValue entry, ArrayList list) {
        int count = list.size();
        if (count == 0) {
            list.add(entry);
            return entry.timestamp;
        }
        if (entry.timestamp >= ((TimedValue) list.get(0)).timestamp) {
            for (int i = 0; i < count; i++) {
                if (((TimedValue) list.get(count - 1 - i)).timestamp < entry.timestamp) {
                    list.add(count - i, entry);
                    return entry.timestamp;
                }
            }
            return 0L;
        }
        list.add(0, entry);
        return entry.timestamp;
    }

    /**
     * The index is counted beside the iterator, and the removal goes through the list only after
     * the loop stops using the iterator, so no concurrent-modification error occurs. Only the
     * first match, counting from the oldest, is removed.
     */
    private boolean removeByTime(long timestamp, ArrayList list) {
        Iterator it = list.iterator();
        int index = 0;
        boolean removed;
        while (true) {
            if (!it.hasNext()) {
                removed = false;
                break;
            } else if (((TimedValue) it.next()).timestamp == timestamp) {
                removed = list.remove(index) != null;
                break;
            } else {
                index++;
            }
        }
        return removed;
    }

    /** Returns the oldest entry newer than the given timestamp, or null. */
    private TimedValue findAfter(long timestamp, ArrayList list) {
        int size = list.size();
        TimedValue result = null;
        boolean firstIsAfter = false;
        if (size > 0) {
            TimedValue first = (TimedValue) list.get(0);
            if (timestamp < first.timestamp) {
                result = first;
                firstIsAfter = true;
            }
        }
        // Example: with 10, 20 and 30 and a timestamp of 20, the scan stops at 20 and returns its
        // successor 30; with 35 it also stops at 20, but the successor 30 is not newer, so the
        // result is null.
        if (!firstIsAfter && 1 < size) {
            for (int i = 1; i < size; i++) {
                if (((TimedValue) list.get(size - i - 1)).timestamp <= timestamp) {
                    TimedValue candidate = (TimedValue) list.get(size - i);
                    if (timestamp < candidate.timestamp) {
                        result = candidate;
                    }
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Scans from the newest and returns the first entry strictly older than the timestamp, so an
     * entry at exactly that time is never returned; a null or empty list gives null.
     */
    private TimedValue findBefore(long timestamp, ArrayList list) {
        if (list != null) {
            int size = list.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    TimedValue candidate = (TimedValue) list.get(size - i - 1);
                    if (candidate.timestamp < timestamp) {
                        return candidate;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Searches from the newest, so when timestamps are duplicated the later-stored entry is
     * returned.
     */
    private TimedValue findExact(long timestamp, ArrayList list) {
        if (list == null) {
            return null;
        }
        int count = list.size();
        for (int i = 0; i < count; i++) {
            TimedValue candidate = (TimedValue) list.get(count - i - 1);
            if (candidate.timestamp == timestamp) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Walks back from the newest and stops at the first older entry, which relies on ascending
     * order. The stored object is changed in place, so a reference returned earlier by
     * findWeightExact or getLatest shows the new value.
     */
    private boolean updateValue(int value, long timestamp, ArrayList list) {
        for (int count = list.size(); count > 0; count--) {
            TimedValue entry = (TimedValue) list.get(count - 1);
            long ts = entry.timestamp;
            if (ts == timestamp) {
                entry.value = value;
                return true;
            }
            if (ts < timestamp) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns 0 for a null or empty list, which seekTo compares against start.
     */
    private long firstTime(ArrayList list) {
        return (list == null || list.size() <= 0) ? 0L : ((TimedValue) list.get(0)).timestamp;
    }

    /**
     * Narrows to two adjacent indices, moving left only onto entries older than the timestamp and
     * right onto the rest, so a timestamp inside the list's span is bracketed; the middle moves
     * halfway into the part kept. With 10, 20, 30, 40 and 25, the middle goes to 1 and then 2,
     * giving 1 and 2. Lists of one entry or none give 0 and 0.
     */
    private int[] binarySearchBounds(ArrayList list, long timestamp) {
        int size = list.size();
        if (size <= 1) {
            return new int[]{0, 0};
        }

        int right = size - 1;
        int left = 0;
        int middle = right / 2;

        while (1 < right - left) {
            if (((TimedValue) list.get(middle)).timestamp < timestamp) {
                int shift = right - middle;
                left = middle;
                middle += shift / 2;
            } else {
                int shift = middle - left;
                right = middle;
                middle -= shift / 2;
            }
        }
        return new int[]{left, right};
    }

    /**
     * Each axis is multiplied by the scale the caller gives before the Euclidean length is taken,
     * so the distance is measured in the caller's units rather than in raw milliseconds and value
     * units.
     */
    private float weightedDistance(TimedValue query, TimedValue other, float xScale, float yScale) {
        double dx = (query.timestamp - other.timestamp) * xScale;
        double dy = (query.value - other.value) * yScale;
        return (float)(Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0)));
    }
}
