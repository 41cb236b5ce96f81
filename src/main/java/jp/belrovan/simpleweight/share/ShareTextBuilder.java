/*
 * Precomputes, once at construction, a short and a long variant of each share fragment from the
 * weight log, the latest note and AppSettings; the getters only choose a variant. Weight values
 * are handled as thousandths, so 72500 is shown as 72.5. Everything is built inside one branch
 * that needs at least one weight, so with an empty log every getter returns null. A fragment whose
 * data is missing either gets a no-data string or stays null, which callers must handle.
 */
package jp.belrovan.simpleweight.share;

import android.content.Context;
import android.content.res.Resources;

import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.TimedValue;

import app.notes.NoteStore;

import app.settings.AppSettings;

import java.util.Date;
import java.util.Locale;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.note.Note;

import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static android.text.format.DateUtils.MINUTE_IN_MILLIS;

public class ShareTextBuilder {

    /**
     * Short variants first, long variants below; buildTexts assigns each short/long pair together.
     */
    private String diffText;
    private String weightText;
    private String bodyFatText;
    private String bmiText;
    private String streakText;
    private String targetText;
    private String noteLine;
    private String intervalText;

    private String diffLongText;
    private String weightLongText;
    private String bodyFatLongText;
    private String bmiLongText;
    private String streakLongText;
    private String targetLongText;
    private String noteRawText;
    private String intervalLongText;

    private AppSettings settings;
    /**
     * The MeasurementStore that supplies all weight, body fat and streak data.
     */
    private MeasurementStore weightLog;
    private NoteStore noteStore;

    /**
     * Package-private; fetches the shared stores and builds every text immediately, so the
     * instance reflects data as of construction.
     */
    ShareTextBuilder(Context context) {

        settings = AppSettings.getInstance(context);
        weightLog = MeasurementStore.getInstance(context);
        noteStore = NoteStore.getInstance(context);
        buildTexts(context.getResources());
    }
    private void buildTexts(Resources res) {
        if (weightLog.hasWeights()) {

            TimedValue latestWeight = weightLog.getLatest();
            // The entry just before the latest drives the diff, interval and streak checks; it may
            // be null, and every use below checks it.
            TimedValue prevWeight = weightLog.getWeightBefore(latestWeight.timestamp);
            String diffWeightStr;
            
            // build diff text...
            Locale usLocale = new Locale("en", "US");
            
            
            if (prevWeight != null) {

                int diffWeight = latestWeight.value - prevWeight.value;

                // Two decimals are used only when the hundredths digit is non-zero: a difference
                // of 550 gives "0.55", 500 gives "0.5". The sign is dropped and the branch below
                // picks the wording.
                if (diffWeight % 100 != 0) {
                    diffWeightStr = String.format(usLocale, "%.2f", Math.abs(diffWeight) / 1000f);
                } else {
                    diffWeightStr = String.format(usLocale, "%.1f", Math.abs(diffWeight) / 1000f);
                }
                

                // formatTimeAgo phrases the time between the previous and the latest entry; all
                // three diff wordings use it.
                String timeAgo = DateUtils.formatTimeAgo(
                        new Date(prevWeight.timestamp), new Date(latestWeight.timestamp), res);

                // diffWeight is an int, so the first branch holds only for zero, the second for a
                // gain (latest heavier) and the last for a loss, e.g. -500.
                if (-0.0001 < diffWeight && diffWeight < 0.0001) {
                    diffText = String.format(usLocale, res.getString(R.string.tw_diff_no_change),
                            timeAgo);
                    diffLongText = String.format(usLocale, res.getString(R.string.tw_diff_long_no_change),
                            timeAgo);
                } else if (0.0001 < diffWeight) {
                    diffText = String.format(res.getString(R.string.tw_diff_minus_short),
                            diffWeightStr + settings.getWeightUnit(), timeAgo);
                    diffLongText = String.format(usLocale, res.getString(R.string.tw_diff_minus_long),
                            diffWeightStr + settings.getWeightUnit(), timeAgo);
                } else {
                    diffText = String.format(usLocale, res.getString(R.string.tw_diff_plus_short),
                            diffWeightStr + settings.getWeightUnit(), timeAgo);
                    diffLongText = String.format(usLocale, res.getString(R.string.tw_diff_plus_long),
                            diffWeightStr + settings.getWeightUnit(), timeAgo);
                }
            } else if (weightLog.weightCount() == 1)  {
                diffText = res.getString(R.string.tw_diff_short_no_data);
                diffLongText = res.getString(R.string.tw_diff_long_no_data);
            }

            // build interval text...
            TimedValue refWeight = weightLog.getReferenceWeight();

            // build / do not build interval text...
            if (2 < weightLog.weightCount() && prevWeight != null &&
                    0 < refWeight.timestamp && refWeight.timestamp < prevWeight.timestamp)  {

                // The gap is absolute and an int, so the plateau branch holds only at zero, and
                // direction comes from comparing the values. The short form uses the _goal strings
                // when the settings hold a non-zero reference date and the _prev strings
                // otherwise.
                int diffRefWeight = Math.abs(refWeight.value - latestWeight.value);
                String diffWeightIntervalStr = settings.formatDecimal(diffRefWeight / 1000f);

                String refDateStr = DateUtils.formatRelativeDate(new Date(refWeight.timestamp), res);
                if (diffRefWeight < 0.0001) {
                    // check if there is a goal reference...
                    if (settings.getReferenceDate() != 0) {
                        intervalText = String.format(usLocale, res.getString(R.string.tw_ref_short_plateau_goal),
                                 refDateStr);
                    } else {
                        intervalText = String.format(usLocale, res.getString(R.string.tw_ref_short_plateau_prev),
                                refDateStr);
                    }
                    intervalLongText = String.format(usLocale, res.getString(R.string.tw_ref_long_plateau),
                            refDateStr);
                } else if (refWeight.value < latestWeight.value) {
                    // check if there is a goal reference...
                    if (settings.getReferenceDate() != 0) {
                        intervalText = String.format(usLocale, res.getString(R.string.tw_ref_short_minus_goal),
                                diffWeightIntervalStr + settings.getWeightUnit(), refDateStr);
                    } else {
                        intervalText = String.format(usLocale, res.getString(R.string.tw_ref_short_minus_prev),
                                diffWeightIntervalStr + settings.getWeightUnit(), refDateStr);
                    }
                    intervalLongText = String.format(usLocale, res.getString(R.string.tw_ref_long_minus),
                            diffWeightIntervalStr + settings.getWeightUnit(), refDateStr);

                } else {
                    // check if there is a goal reference...
                    if (settings.getReferenceDate() != 0) {
                        intervalText = String.format(usLocale, res.getString(R.string.tw_ref_short_plus_goal),
                                diffWeightIntervalStr + settings.getWeightUnit(), refDateStr);
                    } else {
                        intervalText = String.format(usLocale, res.getString(R.string.tw_ref_short_plus_prev),
                                diffWeightIntervalStr + settings.getWeightUnit(), refDateStr);
                    }
                    intervalLongText = String.format(usLocale, res.getString(R.string.tw_ref_long_plus),
                            diffWeightIntervalStr + settings.getWeightUnit(), refDateStr);
                }

            } else { // do not build interval...
                intervalText = null;
                intervalLongText = null;
            }

            // build weight text...
            String weightStr;
            // Same precision rule as the diff: 72550 becomes "72.55" and 72500 becomes "72.5".
            if (latestWeight.value % 100 != 0) {
                weightStr = String.format(usLocale, "%.2f", latestWeight.value / 1000f);
            } else {
                weightStr = String.format(usLocale, "%.1f", latestWeight.value / 1000f);
            }
            
            weightText = String.format(usLocale, res.getString(R.string.tw_weight_short),
                    weightStr + settings.getWeightUnit());
            weightLongText = String.format(usLocale, res.getString(R.string.tw_weight_long),
                    weightStr + settings.getWeightUnit());


            // build bodyfat text...
            TimedValue bodyFat = null;
            // Body fat counts only when recorded at the exact timestamp of the latest weight;
            // otherwise the no-data strings are used.
            if (0 < latestWeight.timestamp) {
                bodyFat = weightLog.findBodyFatExact(latestWeight.timestamp);
            }

            // A found entry still needs a positive timestamp to count.
            if (bodyFat != null && 0 < bodyFat.timestamp) {

                // Body fat is held in thousandths too and shown through settings.formatDecimal.
                String bodyfatStr = settings.formatDecimal(bodyFat.value / 1000f);

                bodyFatText = String.format(usLocale, res.getString(R.string.tw_bf_short),
                        bodyfatStr);

                bodyFatLongText = String.format(usLocale, res.getString(R.string.tw_bf_long),
                        bodyfatStr);
            } else {
                bodyFatText = res.getString(R.string.tw_bf_short_no_data);
                bodyFatLongText = res.getString(R.string.tw_bf_long_no_data);
            }

            // build BMI text....
            float bmi = settings.calculateBmi(latestWeight.value);
            // The BMI float goes straight to the resource format string, which sets its precision.
            bmiText = String.format(usLocale, res.getString(R.string.tw_bmi_short), bmi);
            bmiLongText = String.format(usLocale, res.getString(R.string.tw_bmi_long), bmi);

            // build target text...
            int targetWeightValue = settings.getUserTargetWeight();
            // targetDiff is in the same thousandths as the weight values.
            int targetDiff = latestWeight.value - targetWeightValue;

            // Only a weight above target gets a remaining amount; a weight at or below target uses
            // the achieved strings. In pounds the difference is divided by 0.45359236, so 4536
            // above target gives about 10.0 before formatting.
            if (targetDiff > 0) {
                float unitTargetDiff = (targetDiff / 1000f) / (settings.isWeightUnitPounds() ? .45359236f : 1f);
                String targetDiffStr = settings.formatDecimal(unitTargetDiff);
                // The short form takes amount and unit as separate arguments; the long form takes
                // them joined.
                targetText = String.format(usLocale, res.getString(R.string.tw_target_short),
                        targetDiffStr, settings.getWeightUnit());
                targetLongText = String.format(usLocale, res.getString(R.string.tw_target_long),
                        targetDiffStr + settings.getWeightUnit());
            } else {
                targetText = res.getString(R.string.tw_target_short_achieved);
                targetLongText = res.getString(R.string.tw_target_long_achieved);
            }

            // build continuity text...
            int streakDays = weightLog.consecutiveDayStreak();

            // Streaks of 0, of 1 and of more than 1 are handled; a negative value leaves both
            // streak texts null.
            if (streakDays == 0) {
                streakText = res.getString(R.string.tw_streak_short_none);
                streakLongText = res.getString(R.string.tw_streak_long_none);
            } else if (streakDays == 1) {
                int daySpan = weightLog.daysSincePreviousWeight();

                // For a one-day streak with a day span of zero, the gap to the previous weight is
                // shown in whole hours, or in minutes when dayHrs is 0. A gap of 5,400,000 ms gives
                // 1 hour and 30 minutes, so "1" with the singular hour unit is shown. A minute count
                // of 0 is raised to 1.
                if (daySpan == 0 && prevWeight != null) {
                    // Example: a gap of 2,700,000 ms gives 0 hours and 45 minutes, so "45" with
                    // the plural minute unit.
                    int dayHrs = (int) Math.floor((latestWeight.timestamp
                            - prevWeight.timestamp) / HOUR_IN_MILLIS);
                    int dayMins = (int) Math.floor(((latestWeight.timestamp
                            - prevWeight.timestamp) % HOUR_IN_MILLIS) / MINUTE_IN_MILLIS);

                    if (dayMins == 0) {
                        dayMins = 1;
                    }

                    int segCount;
                    String segUnit = "";
                    // Hours take precedence; minutes are shown only when the gap is under one
                    // hour.
                    if (dayHrs == 0) {
                        segCount = dayMins;
                        if (1 < segCount) {
                            segUnit = res.getString(R.string.share_frontier_mins_plural);
                        } else {
                            segUnit = res.getString(R.string.share_frontier_min_singular);
                        }
                    } else {
                        segCount = dayHrs;
                        if (1 < segCount) {
                            segUnit = res.getString(R.string.share_frontier_hrs_plural);
                        } else {
                            segUnit = res.getString(R.string.share_frontier_hrs_singular);
                        }
                    }

                    // Both texts get the count and the unit string as two format arguments.
                    streakText = String.format(usLocale, res.getString(R.string.tw_streak_short_day_one),
                            segCount, segUnit);
                    streakLongText = String.format(usLocale, res.getString(R.string.tw_streak_long_day_one),
                            segCount, segUnit);

                } else {
                    // A one-day streak with a span of at least one day, or with no previous entry,
                    // shows the span in days.
                    streakText = String.format(usLocale, res.getString(R.string.tw_streak_short_day),
                            daySpan);
                    streakLongText = String.format(usLocale, res.getString(R.string.tw_streak_long_day),
                            daySpan);
                }

            } else if (1 < streakDays) {
                // Two or more consecutive days show the day count itself.
                streakText = String.format(usLocale, res.getString(R.string.tw_streak_short_times),
                        streakDays);
                streakLongText = String.format(usLocale, res.getString(R.string.tw_streak_long_times),
                        streakDays);
            }


            // get the latest note
            Note note = noteStore.getLatestNote();

            // The short form prefixes the one-line note with "/ " (a note "ran 5k" gives "/ ran
            // 5k"), and the long form uses it bare. A missing or empty note leaves both null.
            if (note != null) {
                String oneLineNote = note.textInOneLine();
                if (oneLineNote != null && oneLineNote.length() >= 1) {
                    noteLine = String.format(usLocale, "/ %s", oneLineNote);
                    noteRawText = oneLineNote;
                } else {
                    noteLine =  null;
                    noteRawText = null;
                }
            } else {
                noteLine = null;
                noteRawText = null;
            }

        }
    }


    /**
     * Getters return the variant built at construction (long when useLongText is true) and may
     * return null.
     */
    public String getDiffText(boolean useLongText) {

        return useLongText ? diffLongText : diffText;
    }

    public String getWeightText(boolean useLongText) {
        return useLongText ?  weightLongText : weightText;
    }

    public String getBodyFatText(boolean useLongText) {
        return useLongText ? bodyFatLongText : bodyFatText;
    }


    public String getBmiText(boolean useLongText) {
        return useLongText ? bmiLongText : bmiText;
    }

    public String getStreakText(boolean useLongText) {
        return useLongText ? streakLongText : streakText;
    }

    public String getIntervalText(boolean useLongText) {

        return useLongText ? intervalLongText : intervalText;
    }

    public String getTargetText(boolean useLongText) {

        return useLongText ? targetLongText: targetText;
    }

    /**
     * The short note variant is the slash-prefixed line; the long one is the bare note text.
     */
    public String getNoteText(boolean useLongText) {

        return useLongText ? noteRawText : noteLine;
    }
        
}
