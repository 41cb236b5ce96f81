/*
 * Persists the app's user preferences in the default SharedPreferences behind one process-wide
 * instance obtained from getInstance. Each setting pairs a key constant with a getter and a
 * setter: the getter supplies a fallback when the key is absent, and the setter writes through an
 * editor with apply, which updates memory at once and writes to disk in the background. Weights
 * are stored as integers in thousandths of a kilogram and height in thousandths of a metre.
 * fromStoredWeight, toStoredWeight, calculateBmi and the ideal-weight methods convert between
 * those stored units and displayed values. resetDefaults rewrites a fixed subset of keys and
 * chooses units by locale.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.Locale;

public final class AppSettings {
    private static AppSettings instance;
    /**
     * Static, and assigned only by the constructor, so it is set once getInstance has run; every
     * instance method reads through it.
     */
    private static SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Converts centimetres to whole feet and inches, returned as {feet, inches}. The fraction of a
     * foot is rounded to whole inches, and 12 inches carries into feet: 180 cm is 5.906 ft, giving
     * {5, 11}, while 182.8 cm is 5.997 ft, where 12 × 0.997 rounds to 12, giving {6, 0}.
     */
    public static int[] toFeetInches(float cm) {
        int[] fi = new int[2];
        float feet = cm / 30.48f;
        int integ = (int) Math.floor(feet);
        int frac = Math.round(12.0f * (feet - integ));
        fi[0] = integ + frac / 12;
        fi[1] = frac % 12;
        return fi;
    } // toFeetInches

    /**
     * Uses the same rounding and carry as toFeetInches but starts from a length already in feet,
     * and drops the inches when they are zero: 5.5 gives 5'6" and 5.99 gives 6'.
     */
    public static String formatFeetInches(float measureinFt) {

        int integ = (int) Math.floor(measureinFt);
        int frac = Math.round(12.0f * (measureinFt - integ));
        int ft = integ + frac / 12;
        int in = frac % 12;

        if (in == 0) {
            return String.format(Locale.US, "%d\'", ft);
        } else {
            return String.format(Locale.US, "%d\'%d\"", ft, in);
        }
    } // formatFeetInches

    /**
     * Creates the single instance lazily on the first call; later calls ignore their context
     * argument and return the same object. The application context is used so the instance is not
     * tied to the caller's possibly shorter-lived context.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    public static final String PREF_SOUND_ON = "SW_SOUND_ON" ;
    public boolean isSoundOn() {
        return prefs.getBoolean(PREF_SOUND_ON, false);
    }
    public void setSoundOn(boolean soundOn) {
        prefs.edit().putBoolean(PREF_SOUND_ON, soundOn).apply();
    }

    private static final String PREF_PASSCODE_RESET_REQUEST_TIME = "SW_PASSCODE_RESET_REQUEST_TIME" ;
    public long getPasscodeResetRequestTime() {
        return prefs.getLong(PREF_PASSCODE_RESET_REQUEST_TIME, 0);
    }
    public void setPasscodeResetRequestTime(long newTime) {
        prefs.edit().putLong(PREF_PASSCODE_RESET_REQUEST_TIME, newTime).apply();
    }

    private static final String PREF_LAST_REVIEW_REQUEST_VERSION_CODE = "SW_LAST_REVIEW_REQUEST_VERSION";
    public int getLastReviewRequestVersion() {
        return prefs.getInt(PREF_LAST_REVIEW_REQUEST_VERSION_CODE, 0);
    }
    public void setLastReviewRequestVersion(int versionCode) {
        prefs.edit().putInt(PREF_LAST_REVIEW_REQUEST_VERSION_CODE, versionCode).apply();
    }


    private static final String PREF_REFERENCE_DATE = "SW_REFERENCE_DATE" ;
    /**
     * Returns 0 when no reference date is stored; DatePickerLayout treats 0 as unset and falls
     * back to the latest measurement.
     */
    public long getReferenceDate() {
        return prefs.getLong(PREF_REFERENCE_DATE, 0);
    }
    public void setReferenceDate(long time) {
        prefs.edit().putLong(PREF_REFERENCE_DATE, time).apply();
    }

    private static final String PREF_TW_WEIGHT_ON = "SW_TW_WEIGHT_ON";
    public boolean isTwWeightOn() {
        return prefs.getBoolean(PREF_TW_WEIGHT_ON, false);
    }
    public void setTwWeightOn(boolean on) {
        prefs.edit().putBoolean(PREF_TW_WEIGHT_ON, on).apply();
    }

    private static final String PREF_TW_BODY_FAT_ON = "SW_TW_BODY_FAT_ON";
    public boolean isTwBodyFatOn() {
        return prefs.getBoolean(PREF_TW_BODY_FAT_ON, false);
    }
    public void setTwBodyFatOn(boolean on) {
        prefs.edit().putBoolean(PREF_TW_BODY_FAT_ON, on).apply();
    }

    private static final String PREF_TW_BMI_ON = "SW_TW_BMI_ON";
    public boolean isTwBmiOn() {
        return prefs.getBoolean(PREF_TW_BMI_ON, false);
    }
    public void setTwBmiOn(boolean on) {
        prefs.edit().putBoolean(PREF_TW_BMI_ON, on).apply();
    }

    private static final String PREF_BODY_FAT_ON = "SW_BODY_FAT_ON" ;
    public boolean isBodyFatOn() {
        return prefs.getBoolean(PREF_BODY_FAT_ON, false);
    }
    public void setBodyFatOn(boolean bodyFatOn) {
        prefs.edit().putBoolean(PREF_BODY_FAT_ON, bodyFatOn).apply();
    }

    private static final String PREF_USER_HEIGHT = "SW_USER_HEIGHT";

    public int getUserHeight() {
        // Height is in thousandths of a metre, so 1750 means 1.75 m, as read by calculateBmi and
        // the ideal-weight methods; 0 when not set.
        return prefs.getInt(PREF_USER_HEIGHT, 0);
    }

    public void setUserHeight(int height) {
        prefs.edit().putInt(PREF_USER_HEIGHT, height).apply();
    }

    private static final String PREF_CONFIG_READY = "SW_CONFIG_READY";

    public boolean isConfigReady() {
        return prefs.getBoolean(PREF_CONFIG_READY, false);
    }

    public void setConfigReady(boolean configReady) {
        prefs.edit().putBoolean(PREF_CONFIG_READY, configReady).apply();
    }

    private static final String PREF_HAVE_SHOWN_DECIMAL_POINT_ADVICE = "SW_HAVE_SHOWN_DECIMAL_POINT_ADVICE" ;

    public boolean hasShownDecimalPointAdvice() {
        return prefs.getBoolean(PREF_HAVE_SHOWN_DECIMAL_POINT_ADVICE, false);
    }

    public void setHaveShownDecimalPointAdvice(boolean shown) {
        prefs.edit().putBoolean(PREF_HAVE_SHOWN_DECIMAL_POINT_ADVICE, shown).apply();
    }

    private static final String PREF_HEIGHT_UNIT = "SW_HEIGHT_UNIT";
    public String getHeightUnit() {
        // Falls back to cm when no unit has been stored; resetDefaults stores either ft or cm.
        return prefs.getString(PREF_HEIGHT_UNIT, "cm");
    }
    public void setHeightUnit(String heightUnit) { prefs.edit().putString(PREF_HEIGHT_UNIT, heightUnit).apply(); }

    private static final String PREF_WEIGHT_UNIT = "SW_WEIGHT_UNIT";
    public String getWeightUnit() {
        return prefs.getString(PREF_WEIGHT_UNIT, "kg");
    }
    public void setWeightUnit(String weightUnit) {
        prefs.edit().putString(PREF_WEIGHT_UNIT, weightUnit).apply();
    }
    /**
     * Only the exact string lb counts as pounds; any other stored value, including the kg fallback
     * for an unset key, is treated as kilograms.
     */
    public boolean isWeightUnitPounds() { return prefs.getString(PREF_WEIGHT_UNIT, "kg").equals("lb"); }

    /**
     * Stored weights are in thousandths of a kilogram, so 70000 becomes 70.0 kg; in pound mode
     * that is divided by 0.45359236 kg per pound, giving about 154.32 lb.
     */
    public float fromStoredWeight(int storedWeight) {
        float weight = (float) storedWeight / 1000;
        if (isWeightUnitPounds()) {
            weight /=  0.45359236f;
        }
        return weight;
    }

    /**
     * Inverse of fromStoredWeight: pounds are converted to kilograms first, then scaled by 1000
     * and rounded to the nearest integer, so 10 lb is 4.5359 kg and is stored as 4536.
     */
    public int toStoredWeight(float displayedWeight) {
        if (isWeightUnitPounds()) { displayedWeight *= 0.45359236f; }
        return Math.round(1000.0f * displayedWeight);
    }

    /**
     * Picks the fewest decimals, at most two, that show the value rounded to hundredths. A nonzero
     * last digit of the rounded hundredths selects two places; otherwise a nonzero last digit of
     * the rounded tenths selects one; otherwise none. So 72.46 gives 72.46, 72.5 gives 72.5 and
     * 72.0 gives 72, while 72.999 rounds to 7300 hundredths and prints 73. Locale.US keeps a
     * period as the separator whatever the device locale.
     */
    public String formatDecimal(float value) {
        String output;

        int hundredths = Math.round(value * 100.0f);
        int tenths = Math.round(value * 10.0f);
        if (hundredths % 10 != 0) {
            output = String.format(Locale.US, "%.2f", value);
        } else if (tenths % 10 != 0) {
            output = String.format(Locale.US, "%.1f", value);
        }else {
            output = String.format(Locale.US, "%.0f", value);
        }

        return output;
    }

    /**
     * Divides kilograms (rawWeight / 1000) by the square of the height in metres, so 70000 with a
     * stored height of 1750 gives 70 / 3.0625 ≈ 22.86. With no height stored the divisor is 0, so
     * the float result is Infinity, or NaN when the weight is also 0.
     */
    public float calculateBmi(int rawWeight) {
        // stored weight is always in kilograms
        float weight = (float) rawWeight / 1000;
        float stature = (float) getUserHeight() / 1000;
        float bmi = weight / (float) Math.pow(stature, 2);
        return bmi;
    }

    public static final String PREF_SHOWN_REMINDER_ON = "SW_SHOWN_REMINDER_ON";
    public boolean isShownReminderOn() { return prefs.getBoolean(PREF_SHOWN_REMINDER_ON, false); }
    public void setShownReminderOn(boolean on) { prefs.edit().putBoolean(PREF_SHOWN_REMINDER_ON, on).apply(); }

    public static final String PREF_REMINDER_ON = "SW_REMINDER_ON" ;
    public boolean isReminderOn() { return prefs.getBoolean(PREF_REMINDER_ON, false); }
    public void setReminderOn(boolean on) { prefs.edit().putBoolean(PREF_REMINDER_ON, on).apply(); }

    private static final String PREF_HAS_SHOWN_TURN_OFF_BODY_FAT_ADVICE = "SW_HAS_SHOWN_TURN_OFF_BODY_FAT_ADVICE";
    public boolean hasShownTurnOffBodyFatAdvice() { return prefs.getBoolean(PREF_HAS_SHOWN_TURN_OFF_BODY_FAT_ADVICE, false); }
    public void setHasShownTurnOffBodyFatAdvice(boolean shown) { prefs.edit().putBoolean(PREF_HAS_SHOWN_TURN_OFF_BODY_FAT_ADVICE, shown).apply(); }

    private static final String PREF_HAS_SHOWN_UNIT_CHANGE_MESSAGE = "SW_HAS_SHOWN_UNIT_CHANGE_MESSAGE";
    public boolean hasShownUnitChangeMessage() { return prefs.getBoolean(PREF_HAS_SHOWN_UNIT_CHANGE_MESSAGE, false); }
    public void setHasShownUnitChangeMessage(boolean shown) { prefs.edit().putBoolean(PREF_HAS_SHOWN_UNIT_CHANGE_MESSAGE, shown).apply(); }

    private static final String PREF_TW_REF_ON = "SW_TW_REF_ON";
    public boolean isTwRefOn() {return prefs.getBoolean(PREF_TW_REF_ON, false); }
    public void setTwRefOn(boolean on) { prefs.edit().putBoolean(PREF_TW_REF_ON, on).apply(); }

    private static final String PREF_TW_DIFF_ON = "SW_TW_DIFF_ON";
    public boolean isTwDiffOn() { return prefs.getBoolean(PREF_TW_DIFF_ON, false); }
    public void setTwDiffOn(boolean on) { prefs.edit().putBoolean(PREF_TW_DIFF_ON, on).apply(); }

    private static final String PREF_TW_DIFF_TO_TARGET_ON = "SW_TW_DIFF_TO_TARGET_ON";
    public boolean isTwDiffToTargetOn() { return prefs.getBoolean(PREF_TW_DIFF_TO_TARGET_ON, false); }
    public void setTwDiffToTargetOn(boolean on) { prefs.edit().putBoolean(PREF_TW_DIFF_TO_TARGET_ON, on).apply(); }

    private static final String PREF_TW_CONT_ON = "SW_TW_CONT_ON";
    public boolean isTwContOn() { return prefs.getBoolean(PREF_TW_CONT_ON, false); }
    public void setTwContOn(boolean on) { prefs.edit().putBoolean(PREF_TW_CONT_ON, on).apply(); }

    private static final String PREF_TW_USE_SHORT_MESSAGE_ON = "SW_TW_USE_SHORT_MESSAGE_ON";
    public boolean isTwUseShortMessageOn() { return prefs.getBoolean(PREF_TW_USE_SHORT_MESSAGE_ON, false); }
    public void setTwUseShortMessageOn(boolean on) { prefs.edit().putBoolean(PREF_TW_USE_SHORT_MESSAGE_ON, on).apply(); }

    private static final String PREF_SAVE_LAST_GRAPH_RANGE_ON = "SW_SAVE_LAST_GRAPH_RANGE_ON";
    public boolean isSaveLastGraphRangeOn() { return prefs.getBoolean(PREF_SAVE_LAST_GRAPH_RANGE_ON, false); }
    public void setSaveLastGraphRangeOn(boolean on) { prefs.edit().putBoolean(PREF_SAVE_LAST_GRAPH_RANGE_ON, on).apply(); }

    private static final String PREF_USER_TARGET_WEIGHT = "SW_USER_TARGET_WEIGHT";
    public int getUserTargetWeight() { return prefs.getInt(PREF_USER_TARGET_WEIGHT, 0); }
    public void setUserTargetWeight(int weight) { prefs.edit().putInt(PREF_USER_TARGET_WEIGHT, weight).apply(); }

    private static final String PREF_VERSION_CODE = "SW_VERSION_CODE";
    public int getVersionCode() { return prefs.getInt(PREF_VERSION_CODE, 0); }
    public void setVersionCode(int versionCode) { prefs.edit().putInt(PREF_VERSION_CODE, versionCode).apply(); }

    private static final String PREF_WOMEN_NOTE_ON = "SW_WOMEN_NOTE_ON";
    public boolean isWomenNoteOn() { return prefs.getBoolean(PREF_WOMEN_NOTE_ON, false); }
    public void setWomenNoteOn(boolean on) { prefs.edit().putBoolean(PREF_WOMEN_NOTE_ON, on).apply(); }

    private static final String PREF_TW_NOTE_ON = "SW_TW_NOTE_ON";
    public boolean isTwNoteOn() { return prefs.getBoolean(PREF_TW_NOTE_ON, false); }
    public void setTwNoteOn(boolean on) { prefs.edit().putBoolean(PREF_TW_NOTE_ON, on).apply(); }

    private static final String PREF_OTOKU_CONTENT_VERSION = "SW_OTOKU_CONTENT_VERSION";
    public long getOtokuContentVersion() { return prefs.getLong(PREF_OTOKU_CONTENT_VERSION, 0); }
    public void setOtokuContentVersion(long version) { prefs.edit().putLong(PREF_OTOKU_CONTENT_VERSION, version).apply(); }

    private static final String PREF_LAST_NUM_DAYS_PER_SCREEN = "SW_LAST_NUM_DAYS_PER_SCREEN";
    /**
     * Defaults to 7 when nothing has been saved.
     */
    public int getLastNumDaysPerScreen() { return prefs.getInt(PREF_LAST_NUM_DAYS_PER_SCREEN, 7); }
    public void setLastNumDaysPerScreen(int num_days_per_screen) { prefs.edit().putInt(PREF_LAST_NUM_DAYS_PER_SCREEN, num_days_per_screen).apply(); }

    private static final String PREF_LAST_AD_CONTENT_URL = "SW_LAST_AD_CONTENT_URL";
    public String getLastAdContentUrl() { return prefs.getString(PREF_LAST_AD_CONTENT_URL, ""); }
    public void setLastAdContentUrl(String url) { prefs.edit().putString(PREF_LAST_AD_CONTENT_URL, url).apply(); }

    private static final  String PREF_SHOW_IDEAL_CURVE = "SW_SHOULD_SHOW_IDEAL_CURVE" ;
    public boolean shouldShowIdealCurve() { return prefs.getBoolean(PREF_SHOW_IDEAL_CURVE, false); }

    private static final String PREF_AUTO_EXPORT_ON = "SW_AUTO_EXPORT_ON" ;
    public boolean isAutoExportOn() { return prefs.getBoolean(PREF_AUTO_EXPORT_ON, false); }
    public void setAutoExportOn(boolean autoExportOn) {
        prefs.edit().putBoolean(PREF_AUTO_EXPORT_ON, autoExportOn).apply();
    }

    private static final String PREF_EXPORT_ACCOUNT_NAME = "SW_EXPORT_ACCOUNT_NAME" ;
    /**
     * Returns null rather than an empty string when no account name has been stored, so callers
     * must check for null.
     */
    public String getExportAccountName() { return prefs.getString(PREF_EXPORT_ACCOUNT_NAME, null); }
    public void setExportAccountName(String accountName) {
        prefs.edit().putString(PREF_EXPORT_ACCOUNT_NAME, accountName).apply();
    }

    private static final String PREF_LAST_UPDATE_DATE = "SW_LAST_UPDATE_DATE" ;
    /**
     * A null date is stored as 0.
     */
    public void setLastUpdateDate(Date date) {
        final long time = null == date ? 0 : date.getTime();
        prefs.edit().putLong(PREF_LAST_UPDATE_DATE, time).apply();
    }

    private static final String PREF_PASS_CODE = "SW_PASS_CODE" ;
    public int getPassCode() { return prefs.getInt(PREF_PASS_CODE, 0); }
    public void setPassCode(int passCode) {
        prefs.edit().putInt(PREF_PASS_CODE, passCode).apply();
    }
    /**
     * Treats the default 0, and any negative value, as no passcode being set.
     */
    public boolean hasPassCode() { return getPassCode() > 0; }

    private static final String PREF_SHOW_UNSAVED_WARNING = "SW_SHOW_UNSAVED_WARNING" ;
    public void setShowUnsavedWarning(boolean show) {
        prefs.edit().putBoolean(PREF_SHOW_UNSAVED_WARNING, show).apply();
    }

    private static final String PREF_TOOL_BAR_CLOSED = "SW_TOOL_BAR_CLOSED" ;
    public void setToolBarClosed(boolean closed) {
        prefs.edit().putBoolean(PREF_TOOL_BAR_CLOSED, closed).apply();
    }

    /**
     * Returns the weight, in stored thousandths of a kilogram, at which the BMI for the stored
     * height is 25. A height of 1750 gives 1.75² × 25 = 76.5625 kg, rounded to 76563; a height of
     * 0 gives 0.
     */
    public int getMinIdealWeight() {
        final double heightInMeters = getUserHeight() / 1000.0;
        final double bmi = 25.0;
        final double factor = Math.pow(heightInMeters, 2);
        return (int) Math.round(factor * bmi * 1000);
    } // minIdealWeight

    /**
     * Same calculation with a BMI of 30: a height of 1750 gives 3.0625 × 30 = 91.875 kg, returned
     * as 91875.
     */
    public int getMaxIdealWeight() {
        final double heightInMeters = getUserHeight() / 1000.0;
        final double bmi = 30.0;
        final double factor = Math.pow(heightInMeters, 2);
        return (int) Math.round(factor * bmi * 1000);
    } // maxIdealWeight

    /**
     * Writes a fixed set of display flags and the two units. Keys it does not touch, such as the
     * passcode, height, target weight and reference date, keep their values. Sound and the
     * difference display are switched on, and every other flag it sets is switched off.
     */
    public void resetDefaults() {
        setSoundOn(true);
        setWomenNoteOn(false);
        setBodyFatOn(false);
        setTwWeightOn(false);
        setTwBodyFatOn(false);
        setTwBmiOn(false);
        setTwNoteOn(false);

        setTwDiffOn(true);
        setTwRefOn(false);
        setTwDiffToTargetOn(false);

        setTwContOn(false);
        setTwUseShortMessageOn(false);

        setHaveShownDecimalPointAdvice(false);
        setHasShownTurnOffBodyFatAdvice(false);
        setHasShownUnitChangeMessage(false);
        setToolBarClosed(false);
        setReminderOn(false);

        // Locale.toString joins language and country with an underscore, so only exactly en_US or
        // en_GB selects feet and pounds. Any other locale, including other English ones, gets
        // centimetres and kilograms.
        final String localeString = Locale.getDefault().toString();
        if ((localeString.equals("en_US")) || (localeString.equals("en_GB"))) {
            setHeightUnit("ft");
            setWeightUnit("lb");
        }
        else
        {
            setHeightUnit("cm");
            setWeightUnit("kg");
        }
    } // resetDefaults

} // AppSettings
