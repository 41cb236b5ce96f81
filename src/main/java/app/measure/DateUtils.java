/*
 * Static helpers that turn a Date or an epoch-millisecond value into calendar boundaries (start
 * and end of day, week, month and quarter), calendar fields, same-day checks and display strings.
 * Most methods build a fresh GregorianCalendar in the device's default time zone and locale, so
 * results follow the device settings and no state is shared between calls. Display methods read
 * their patterns and phrases from Resources. All of them except formatTimeAgo go through
 * formatWithPattern, which chooses the locale. The relative formatters compare against the current
 * clock, except formatTimeAgo, which takes a reference time.
 */
package app.measure;

import android.content.res.Resources;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class DateUtils {
    /**
     * Shifts by whole seconds. Because seconds is a long, the multiplication by 1000 is done in
     * long arithmetic, and a negative count moves the date backwards.
     */
    public static Date addSeconds(Date base, long seconds) {
        return new Date(base.getTime() + 1000 * seconds);
    }

    /**
     * Zeroes every time field in the default time zone, which gives the local midnight that begins
     * base's calendar day.
     */
    public static Date startOfDay(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Adds a fixed number of milliseconds to local midnight rather than setting a wall-clock hour,
     * so the result can differ from that clock hour on a daylight-saving day; for example, hours 6
     * gives midnight plus 21,600,000 ms.
     */
    public static long startOfDayPlusHours(long base, int hours) {
        return startOfDay(new Date(base)).getTime() + hours* 60 *60 *1000L;
    }

    /**
     * Moves to day 1 and zeroes the time, which gives local midnight on the first day of base's
     * month.
     */
    public static Date startOfMonth(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date startOfQuarter(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        // Calendar months are zero-based, so integer division snaps to the first month of the
        // quarter: August is 7, and 7 / 3 * 3 = 6, which is July.
        cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) / 3) * 3);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date startOfWeek(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        // Sets the weekday to the locale's first day of the week within base's current week. A
        // Monday-first locale moves a Thursday back to that Monday, and a Sunday-first locale
        // moves it back to the preceding Sunday.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Picks the pattern by comparing only the calendar year of dateTime with the current year,
     * then formats in the default locale, so a later date in the same year also gets the this-year
     * pattern.
     */
    public static String formatRelativeDate(Date dateTime, Resources rsrc) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(dateTime);
        int year = cal.get(Calendar.YEAR);
        cal.setTime(new Date());
        int thisYear = cal.get(Calendar.YEAR);
        String datePattern = year == thisYear ? rsrc.getString(R.string.simple_date_pattern_this_year) : rsrc.getString(R.string.simple_date_pattern);
        return formatWithPattern(datePattern, dateTime, null);
    }

    /**
     * Builds a phrase from the gap between dateTime and now, using the current time when now is
     * null. A gap under one minute, including a negative gap for a future time, gives moments ago.
     * Under an hour gives whole minutes, under two hours gives hour_ago, and later on the same
     * calendar day gives hours or this morning. The calendar day before gives yesterday plus the
     * time, and anything older gives a short date inside the time_ago phrase.
     */
    public static String formatTimeAgo(Date dateTime, Date now, Resources rsrc) {
        if (now == null) {
            now = new Date();
        }
        Calendar cal = new GregorianCalendar();
        long timeAgo = now.getTime() - dateTime.getTime();

        // A fixed 86,400,000 ms back; the calendar date of this instant is what identifies
        // yesterday in the branch below.
        Date yesterday = new Date(now.getTime() - 24 * 60 * 60 * 1000);

        cal.setTime(dateTime);
        int dateTimeDate = cal.get(Calendar.DATE);
        int dateTimeMonth = cal.get(Calendar.MONTH);
        int dateTimeYear = cal.get(Calendar.YEAR);
        cal.setTime(yesterday);
        int yesterdayDate = cal.get(Calendar.DATE);
        int yesterdayMonth = cal.get(Calendar.MONTH);
        int yesterdayYear = cal.get(Calendar.YEAR);

        cal.setTime(now);
        int nowDate = cal.get(Calendar.DATE);
        int nowMonth = cal.get(Calendar.MONTH);
        int nowYear = cal.get(Calendar.YEAR);

        String result;
        if(timeAgo < 1 * 60 * 1000) {
            result = rsrc.getString(R.string.moments_ago);
        } else if(timeAgo < 60 * 60 * 1000) {
            // Integer division truncates, so a gap of 3,599,000 ms gives 59.
            int minutesAgo = (int) Math.floor(timeAgo / (1 * 60 * 1000));
            result = String.format(rsrc.getString(R.string.minutes_ago), minutesAgo);
        } else if(timeAgo < 2 * 60 * 60 * 1000) {
            result = rsrc.getString(R.string.hour_ago);
        } else if(dateTimeYear == nowYear && dateTimeMonth == nowMonth && dateTimeDate == nowDate) {
            cal.setTime(dateTime);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            cal.setTime(now);
            int nowHour = cal.get(Calendar.HOUR_OF_DAY);
            // this_morning is chosen only when now is noon or later and dateTime's hour is 5 to
            // 11. For example, 9:00 seen at 14:00 gives this morning, while 3:00 seen at 14:00
            // falls through to hours ago with 11.
            if (12 <= nowHour && 4 < hour && hour < 12) {
                result = rsrc.getString(R.string.this_morning);
            } else {
                int hoursAgo = (int) Math.floor(timeAgo / (60 * 60 * 1000));
                result = String.format(rsrc.getString(R.string.hours_ago), hoursAgo);
            }
        } else if(yesterdayYear == dateTimeYear && yesterdayMonth == dateTimeMonth && yesterdayDate == dateTimeDate) {
            // Yesterday is matched by comparing dateTime's date fields with those of now minus 24
            // hours, and only the time of day is shown.
            SimpleDateFormat sdf = new SimpleDateFormat(rsrc.getString(R.string.simple_time_pattern), Locale.getDefault());
            result = String.format(rsrc.getString(R.string.yesterday_time), sdf.format(dateTime));
        }
        else {
            String date;
            // Within the current year the short pattern is used; otherwise
            // simple_short_date_with_this_year_pattern is used.
            if(dateTimeYear == nowYear) {
                SimpleDateFormat sdf = new SimpleDateFormat(rsrc.getString(R.string.simple_short_date_pattern), Locale.getDefault());
                date = sdf.format(dateTime);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(rsrc.getString(R.string.simple_short_date_with_this_year_pattern), Locale.getDefault());
                date = sdf.format(dateTime);
            }
            result = String.format(rsrc.getString(R.string.time_ago), date);
        }

        return result;
    }

    /**
     * Forces Locale.US, so any month or weekday names the pattern produces are in English whatever
     * the device language.
     */
    public static String formatLongDate(Date date, Resources rsrc) {
        return formatWithPattern(rsrc.getString(R.string.long_date_pattern), date, Locale.US);
    }

    /**
     * Uses the same pattern as formatDateTime, but with Locale.US instead of the default locale.
     */
    public static String formatDateTimeUs(Date date, Resources rsrc) {
        return formatWithPattern(rsrc.getString(R.string.month_day_time_pattern), date, Locale.US);
    }

    public static String formatDateTime(Date date, Resources rsrc) {
        return formatWithPattern(rsrc.getString(R.string.month_day_time_pattern), date, null);
    }

    /**
     * Returns the Calendar constant, 1 for Sunday through 7 for Saturday, regardless of the
     * locale's first day of the week.
     */
    public static int dayOfWeek(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Sets 23:59:59 with milliseconds zeroed, so the result is exactly 1,000 ms before the next
     * local midnight.
     */
    public static Date endOfDay(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date endOfMonth(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        // getActualMaximum gives the real length of base's month, 28 to 31, so February in a leap
        // year ends on the 29th.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date endOfQuarter(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        // Moves to the third month of the quarter. For base in February, month 1 becomes 1 / 3 * 3
        // + 2 = 2, which is March, and the next line picks its last day, 31.
        cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) / 3) * 3 + 2);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date endOfWeek(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);

        int firstDay = cal.getFirstDayOfWeek();
        // A Sunday-first week ends on Saturday, the maximum DAY_OF_WEEK of 7. Any other start ends
        // on the day before it, so Monday (2) gives Sunday (1), which the calendar places at the
        // end of that Monday-first week.
        int lastDay = firstDay == Calendar.SUNDAY ? cal.getActualMaximum(Calendar.DAY_OF_WEEK) : firstDay - 1;

        cal.set(Calendar.DAY_OF_WEEK, lastDay);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static int getYear(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        return cal.get(Calendar.YEAR);
    }

    /**
     * Compares against the current clock on every call, so the answer for a fixed date changes
     * when the year turns.
     */
    public static boolean isThisYear(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        int baseYear = cal.get(Calendar.YEAR);

        cal.setTime(new Date());
        int thisYear = cal.get(Calendar.YEAR);

        return baseYear == thisYear;
    }

    /**
     * True when the local hour is at least from and before noon; with from 5, 11:30 gives true,
     * while 12:00 and 4:59 give false.
     */
    public static boolean isMorningFrom(Date base, int from) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);

        int hours = cal.get(Calendar.HOUR_OF_DAY);
        return from <= hours && hours < 12;
    }

    public static String formatShortDate(Date base, Resources rsrc) {
        // Uses the same year test and patterns as the older-date branch of formatTimeAgo, but
        // without the time_ago wrapper.
        String pattern = isThisYear(base) ? rsrc.getString(R.string.simple_short_date_pattern) : rsrc.getString(R.string.simple_short_date_with_this_year_pattern);
        return formatWithPattern(pattern, base, Locale.getDefault());
    }

    public static int monthOfYear(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 for January through 12 for December.
        return 1 + cal.get(Calendar.MONTH);
    }

    public static int weekOfYear(Date base) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(base);
        // Week numbering follows the default locale's first day of the week and minimal days in
        // the first week, so the same date can get a different number in another locale.
        return cal.get(Calendar.WEEK_OF_YEAR);
    }
    public static String formatShortDateTime(Date base, Resources rsrc) {
        // Within the current year, a fixed pattern gives month and day without leading zeros and a
        // 12-hour time with an AM/PM marker. Other years use a resource pattern, and both are
        // formatted with Locale.US.
        String pattern = isThisYear(base) ? "M/d h:mma" : rsrc.getString(R.string.date_time_with_year_pattern);
        return formatWithPattern(pattern, base, Locale.US);
    }

    /**
     * A null locale falls back to the default. The calendar is built in that same locale, so
     * formatting and week rules agree, while the time zone stays the device default.
     */
    private static String formatWithPattern(String pattern, Date base, Locale locale) {
        if (locale == null) { locale = Locale.getDefault(); }
        Calendar cal = new GregorianCalendar(locale);
        DateFormat sdf = new SimpleDateFormat(pattern, locale);
        sdf.setCalendar(cal);
        return sdf.format(base);
    }

    /**
     * Subtracting adjustHours from both instants moves the day boundary from midnight to that
     * hour. With adjustHours 4, 23:00 and 02:00 the next morning become 19:00 and 22:00 of the
     * same date, so they count as one day.
     */
    public static boolean isSameDay(long a, long b, int adjustHours) {
        Calendar cal = new GregorianCalendar();
        long offset = adjustHours * 60 *60 *1000L;
        cal.setTime(new Date(a - offset));
        int aYear = cal.get(Calendar.YEAR);
        int aMonth = cal.get(Calendar.MONTH);
        int aDay = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(new Date(b - offset));
        int bYear = cal.get(Calendar.YEAR);
        int bMonth = cal.get(Calendar.MONTH);
        int bDay = cal.get(Calendar.DAY_OF_MONTH);
        return aYear == bYear && aMonth == bMonth && aDay == bDay;
    }

    public static String formatTimeOfDay(Date date, Resources rsrc) {
        return formatWithPattern(rsrc.getString(R.string.simple_time_pattern), date, null);
    }

    /**
     * Chooses in this order: just_now when showJustNow is set and the gap either way is under
     * 600,000 ms; the full date when the years differ; today when month and date match; yesterday
     * when the day of year is exactly one less than now's; otherwise the short month-day pattern.
     * Because the year test comes first, a date on the last day of the previous year shows the
     * full date, not yesterday.
     */
    public static String formatRelativeTime(Date date, boolean showJustNow, Resources rsrc) {
        Date now = new Date();
        Calendar cDate = new GregorianCalendar();
        cDate.setTime(date);
        Calendar cNow = new GregorianCalendar();
        cNow.setTime(now);
        return showJustNow && Math.abs(date.getTime() - now.getTime()) < 600 * 1000 ? rsrc.getString(R.string.just_now)
                : cDate.get(Calendar.YEAR) != cNow.get(Calendar.YEAR)
                ? formatWithPattern(rsrc.getString(R.string.full_date_pattern), date, null)
                : cDate.get(Calendar.MONTH) != cNow.get(Calendar.MONTH) || cDate.get(Calendar.DATE) != cNow.get(Calendar.DATE)
                ? cDate.get(Calendar.DAY_OF_YEAR) - cNow.get(Calendar.DAY_OF_YEAR) != -1
                ? formatWithPattern(rsrc.getString(R.string.short_month_day_pattern), date, null)
                : rsrc.getString(R.string.yesterday)
                : rsrc.getString(R.string.today);
    }
}
