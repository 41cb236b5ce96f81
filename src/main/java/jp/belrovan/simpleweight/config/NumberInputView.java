/*
 * Provides a keypad widget for entering height or target weight. value always holds height in
 * tenths of a centimetre or weight in grams, whatever unit is shown. On each key press, onClick
 * splits value into a whole part and a fractional part in the displayed unit (cm, feet and inches,
 * kg or lb), appends the digit, and rebuilds the value through combineValue. digitState tracks
 * which fractional place comes next, and canReset makes the next digit start again from zero.
 * setInputMode loads the stored value and unit from AppSettings and sets the title, and
 * updateDisplay converts value back for display.
 */
package jp.belrovan.simpleweight.config;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import app.settings.AppSettings;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.common.view.UnitSelector;

/**
 * 身長や目標体重の設定を行う数値入力専用のウィジェット。
 */
public class NumberInputView extends FrameLayout implements View.OnClickListener, UnitSelector.UnitSelectorListener {

    /**
     * Indexed by digit 0 to 9, loaded from raw resources named push_0 to push_9.
     */
    private int[] digitSoundIds;
    private int confirmSoundId;
    /**
     * Height in tenths of a cm (1705 = 170.5 cm) or target weight in grams (65400 = 65.4 kg).
     */
    private int value;
    private int digitState; // Tracks the current decimal input state
    // 0 - Integer input
    // -1 - Decimal input; the 10ths digit is next
    // -2 - Decimal input; the 100ths digit is next (weight only)
    private boolean canReset;
    /**
     * Value captured by setInputMode or setInitialValue; the clear key returns to it.
     */
    private int initialValue;

    private TextView valueText;
    private ImageButton unitButton;
    private TextView titleText;
    private UnitSelector unitSelector;

    private SoundPool soundPool;
    private AppSettings settings;
    private InputMode inputMode;

    public enum InputMode {
        Height,
        TargetWeight
    }

    public NumberInputView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_number_input, this);
        settings = AppSettings.getInstance(context);
        inputMode = InputMode.Height;
        bindViews();
        loadSounds();
    }

    private void bindViews() {
        valueText = findViewById(R.id.valueText);
        titleText = findViewById(R.id.titleText);
        unitSelector = findViewById(R.id.unitSelector);
        unitSelector.setListener(this);

        findViewById(R.id.keyButton0).setOnClickListener(this);
        findViewById(R.id.keyButton1).setOnClickListener(this);
        findViewById(R.id.keyButton2).setOnClickListener(this);
        findViewById(R.id.keyButton3).setOnClickListener(this);
        findViewById(R.id.keyButton4).setOnClickListener(this);
        findViewById(R.id.keyButton5).setOnClickListener(this);
        findViewById(R.id.keyButton6).setOnClickListener(this);
        findViewById(R.id.keyButton7).setOnClickListener(this);
        findViewById(R.id.keyButton8).setOnClickListener(this);
        findViewById(R.id.keyButton9).setOnClickListener(this);
        findViewById(R.id.keyButtonClear).setOnClickListener(this);
        unitButton = findViewById(R.id.buttonUnit);
        unitButton.setOnClickListener(this);
    }

    private void loadSounds() {
        // In the layout editor no sounds are loaded, so soundPool and digitSoundIds stay null.
        if (this.isInEditMode()) {
            return;
        }

        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        confirmSoundId = soundPool.load(getContext(), R.raw._0520331___sweetalert_success_successed_finished_item_recevied_door_bell_notice, 1);
        digitSoundIds = new int[10];
        for (int i = 0; i < 10; i++) {
            // Each clip is looked up by name at runtime.
            int resourceId = getResources().getIdentifier("push_" + i, "raw", getContext().getPackageName());
            digitSoundIds[i] = soundPool.load(getContext(), resourceId, 1);
        }
    }

    private void updateDisplay() {
        // Converts to the display unit: 65400 g gives 65.4 kg, or about 144.2 lb; a height of 1705
        // gives 170.5 cm.
        float valueInDisplayUnit = value;

        if (inputMode == InputMode.TargetWeight) {
            valueInDisplayUnit /= 1000f; // g to kg

            if (unitSelector.getUnitIndex() == 1) {
                valueInDisplayUnit /= 0.45359236f; // kg to lb
            }
        } else {
            valueInDisplayUnit /= 10f;
        }

        String valueString;
        // The two branches differ only in the trailing dot, which never appears while canReset is
        // true.
        if (canReset) {
            if (inputMode == InputMode.Height && unitSelector.getUnitIndex() == 1) {
                // Centimetres to feet: 170.5 / 30.48 is about 5.59 ft, which is then formatted as
                // feet and inches.
                valueString = AppSettings.formatFeetInches(valueInDisplayUnit / 30.48f);
            } else {
                valueString = settings.formatDecimal(valueInDisplayUnit);
            }
        } else {
            if (inputMode == InputMode.Height && unitSelector.getUnitIndex() == 1) {
                valueString = AppSettings.formatFeetInches(valueInDisplayUnit / 30.48f);
            } else {
                valueString = settings.formatDecimal(valueInDisplayUnit);
                // Shows a trailing "." after the decimal key is pressed but before any fractional
                // digit is typed.
                if (digitState == -1) valueString += ".";
            }
        }

        valueText.setText(valueString);
    }

    /**
     * Returns cm or kg. The divisor matches the scale onClick used to split the value: with one
     * fractional digit typed (digitState -2), 65 and 4 give 65.4; with two (-3), 65 and 47 give
     * 65.47.
     */
    private float combineValue(int integerPart, int decimalPart) {
        if (inputMode == InputMode.Height) {
            if (unitSelector.getUnitIndex() == 0) { // cm
                float divisor = (digitState == -2) ? 10f : 100f;
                return integerPart + (decimalPart / divisor);
            } else { // feet/inches
                // The whole part is feet and the fractional part is inches: 5 ft 7 in gives (5 +
                // 7/12) × 30.48 = 170.18 cm.
                return (integerPart + (decimalPart / 12f)) * 30.48f;
            }
        } else {
            if (unitSelector.getUnitIndex() == 0) { // kg
                float divisor = (digitState == -2) ? 10f : 100f;
                return integerPart + (decimalPart / divisor);
            } else { // lb
                float divisor = (digitState == -2) ? 10f : 100f;
                // Pounds are converted to kilograms, so value stays in grams.
                return (integerPart + (decimalPart / divisor)) * 0.45359236f;
            }
        }
    }

    @Override
    public void onUnitSelected(int unitIndex, boolean showDialog) {
        // A unit change makes the next digit start a fresh entry.
        canReset = true;

        if (inputMode == InputMode.Height) {
            // The height unit is saved at once, on every selection.
            settings.setHeightUnit((unitIndex == 0) ? "cm" : "ft");
            if (unitIndex == 1) {
                unitButton.setImageResource(R.drawable.unit_ft);
            } else {
                unitButton.setImageResource(R.drawable.unit_cm);
            }

        } else {
            // Set the unit only until the unit change message has been shown
            if (!settings.hasShownUnitChangeMessage()) {
                String selectedUnit = (unitIndex == 0) ? "kg" : "lb";
                settings.setWeightUnit(selectedUnit);

                if (showDialog) {
                    settings.setHasShownUnitChangeMessage(true);

                    String title = getResources().getString(R.string.message_unit_set);
                    // The resource text is formatted with the chosen unit, "kg" or "lb".
                    String message = String.format(getResources().getString(R.string.message_unit_confirm), selectedUnit);
                    String okText = "OK";

                    // Show message
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(message).setTitle(title);
                    builder.setNegativeButton(okText, null);
                    builder.create().show();
                }
            }
        }


        updateDisplay();
    }

    public void setInputMode(InputMode mode) {
        inputMode = mode;
        // The loaded value is shown but is replaced by the first digit typed.
        canReset = true;

        if (mode == InputMode.Height) {
            titleText.setText(getResources().getString(R.string.heading_height));
            value = settings.getUserHeight();
            unitSelector.setMode(UnitSelector.UnitMode.Height);
            if (settings.getHeightUnit().equals("ft")) { unitSelector.selectUnit(1); }
            else { unitSelector.selectUnit(0); }
        } else {
            titleText.setText(getResources().getString(R.string.heading_target_weight));
            value = settings.getUserTargetWeight();
            unitSelector.setMode(UnitSelector.UnitMode.Weight);
            if (settings.getWeightUnit().equals("lb")) { unitSelector.selectUnit(1); }
            else { unitSelector.selectUnit(0); }
        }

        // Taken after loading, so the clear key restores the stored setting.
        initialValue = value;
        updateDisplay();
    }

    /**
     * 値を初期値または 0 に戻す。
     *
     * @param restoreInitial true だった場合は初期値、false だった場合は 0 に戻す
     * @return true ... 値が変更されたことを表す
     */
    public boolean resetValue(final boolean restoreInitial) {
        int newValue = restoreInitial ? initialValue : 0;
        // Reports whether anything changed; for example, clearing an untouched value returns
        // false, so no sound plays.
        boolean result = this.value != newValue;
        this.value = newValue;
        digitState = 0;
        // Restoring the initial value allows the next digit to replace it again; clearing to 0
        // lets digits add on directly.
        canReset = restoreInitial;
        updateDisplay();

        return result;
    }

    public int getValue() {
        return value;
    }

    public String getSelectedUnit() {
        if (inputMode == InputMode.Height) {
            return (unitSelector.getUnitIndex() == 1) ? "ft" : "cm";
        } else {
            return (unitSelector.getUnitIndex() == 1) ? "lb" : "kg";
        }
    }

    @Override
    public void onClick(View v) {
        int digit;
        String tagString = (String) v.getTag();
        // The key tag gives the digit, with 10 meaning clear and 11 meaning decimal point; a key
        // with no tag counts as 0.
        digit = tagString != null ? Integer.parseInt(tagString) : 0;

        if (digit == 10) {
            if (resetValue(true)) {
                if (settings.isSoundOn()) soundPool.play(confirmSoundId, 1, 1, 0, 0, 1);
            }
            return;
        }

        // Check if values can be reset before allowing more numeric input.
        if (canReset) {
            canReset = false;
            resetValue(false);
        }

        // Return if the current value cannot accept more digits.
        if (this.inputMode == InputMode.Height) {
            // Height allows one decimal digit (input stops at -2), or two inch digits in feet (it
            // stops at -3); weight allows two (it stops at -3).
            if (digitState < (unitSelector.getUnitIndex() == 1 ? -2 : -1)) return;
        } else { // TargetWeight
            // Weight stops after two fractional digits, when digitState has reached -3.
            if (digitState < -2) return;
        }
        int integerPart;
        int decimalPart;

        // Break down current value into integer and decimal parts.
        if (inputMode == InputMode.Height && unitSelector.getUnitIndex() == 1) {
            // value / 10 gives cm, which is split into whole feet and inches.
            int[] feetInches = AppSettings.toFeetInches(value / 10f);
            integerPart = feetInches[0];
            decimalPart = feetInches[1];
        } else {
            float displayValue = value / 10f;
            if (inputMode == InputMode.TargetWeight) {
                displayValue = value / 1000f; // g to kg
                if (unitSelector.getUnitIndex() == 1) {
                    displayValue /= 0.45359236f; // kg to lb
                }
            }
            integerPart = Math.round(displayValue);
            // Uses the same scale as combineValue's divisor, so splitting and recombining
            // round-trip.
            int scale = (digitState == -2) ? 10 : 100;
            decimalPart = Math.round(displayValue * scale) - (integerPart * scale);
        }

        // Process number input.
        if (digit == 11) { // Decimal point pressed.
            // The decimal key works only during whole-number input; pressing it again does
            // nothing. It plays the digit 0 sound.
            if (digitState == 0) {
                digitState = -1;
                if (settings.isSoundOn() && digitSoundIds != null && digitSoundIds.length > 0) {
                    soundPool.play(digitSoundIds[0], 1, 1, 0, 0, 1);
                }
            }
        } else {
            if (digitState < 0) { // Decimal part.
                // ローカル変数の計算(Feet/Inch の場合は特別に処理)
                if (inputMode == InputMode.Height && unitSelector.getUnitIndex() == 1) {
                    // Inches stay from 1 to 11: a first inch digit of 0 is refused, and a second
                    // digit is refused if it makes more than 11, so 1 then 2 fails while 1 then 1
                    // gives 11.
                    if ((digitState == -2 && 11 < decimalPart * 10 + digit) || (digitState == -1 && digit == 0)) {
                        return;
                    }
                }
                decimalPart = decimalPart * 10 + digit;
                // Each fractional digit moves digitState one place further: -1 to -2 to -3.
                digitState--;
            } else { // Integer part.
                // Shifts the whole part left: 17 followed by 0 gives 170.
                integerPart = integerPart * 10 + digit;
            }

            if (settings.isSoundOn() && digitSoundIds != null && digit < digitSoundIds.length) {
                soundPool.play(digitSoundIds[digit], 1, 1, 0, 0, 1);
            }
        }

        // Combine the parts into a value in cm or kg.
        float combinedValue = combineValue(integerPart, decimalPart);

        // Switch to decimal input once the integer part exceeds 30.
        if (digitState == 0 && 300 < combinedValue * 10) {
            digitState = -1;
        }

        // Combine the integer and decimal parts back into a single integer.
        value = Math.round((inputMode == InputMode.Height) ?
                combinedValue * 10  /* height (cm) */ :
                combinedValue * 1000 /* target weight (kg) */);

        updateDisplay();
    }

    /**
     * @param canReset Sets up the view's ability to reset itself during input.
     */
    public void setCanReset(boolean canReset) {
        this.canReset = canReset;
    }

    /**
     * @param value Sets the initial value for the user to input.
     */
    public void setInitialValue(int value) {
        // Changes neither value nor the display; it only affects the next resetValue(true).
        this.initialValue = value;
    }

    public void releaseSounds() {
        soundPool.release();
    }
}
