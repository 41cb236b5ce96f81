/*
 * Draws an LCD-style readout from digit images, with a main value, an optional sub value and a
 * date line under each. Values are integers scaled by 1000, as getMainValueScaled shows. The
 * keypad methods appendDigit, startDecimalInput and resetValue edit mainValue, while decimalState
 * tracks how far decimal entry has gone. The setters only store state: updateDisplay redraws both
 * parts, each of which first resets its images and then loads digit drawables by name. With no
 * main date, a one-second timer shows a blinking live clock, stopped when the view leaves its
 * window.
 */
package jp.belrovan.simpleweight.input;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.measure.DateUtils;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.belrovan.simpleweight.R;

public class LCDView extends FrameLayout {

    private ImageView mainHundredThousandsDigit;
    private ImageView mainTenThousandsDigit;
    private ImageView mainThousandsDigit;
    private ImageView mainHundredsDigit;
    private ImageView mainTensDigit;

    private ImageView subHundredThousandsDigit;
    private ImageView subTenThousandsDigit;
    private ImageView subTensOfThousandsDigit;
    private ImageView subHundredsDigit;
    private ImageView subTensDigit;

    private ImageView mainIndicator;
    private TextView mainText;
    private TextView mainUnitText;

    private ImageView subIndicator;
    private TextView subLabel;
    private TextView subText;
    private TextView subUnitText;

    private int baseValue;  // every input begins from this value
    /**
     * Fixed-point value times 1000, so 65320 stands for 65.32. Only the five places from hundred
     * thousands down to tens are drawn.
     */
    private int mainValue;
    private int subValue;
    /**
     * 0 while typing the integer part and -1 once decimal entry starts, then one lower for each
     * decimal digit. At -3 both decimal places are filled and further digits are ignored.
     */
    private int decimalState;
    /**
     * Limit in the same scaled units, which appendDigit uses to decide when another integer digit
     * would be too large; setUnit chooses it.
     */
    private float maxValue;
    /**
     * When set, the next appendDigit clears the value and decimal state before adding its digit,
     * so typing replaces what is shown instead of extending it.
     */
    private boolean resetBeforeAppending;

    private Timer clockTimer;
    private Date mainDate, subDate;

    /**
     * Flips on each clock tick, so the appended dot shows every other second.
     */
    private boolean blinkOn;

    public LCDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Puts every main digit back to its reset image and the plain indicator, so displayMainValue
     * only has to draw the digits it needs.
     */
    private void resetMainImages() {
        mainHundredThousandsDigit.setImageResource(R.drawable.lcd_num_d_l);
        mainTenThousandsDigit.setImageResource(R.drawable.lcd_num_d_l);
        mainThousandsDigit.setImageResource(R.drawable.lcd_num_d_l);
        mainHundredsDigit.setImageResource(R.drawable.lcd_num_d_m);
        mainTensDigit.setImageResource(R.drawable.lcd_num_d_m);
        mainIndicator.setImageResource(R.drawable.lcd_indicator);
        mainText.setSelected(true);
    }

    /**
     * Also clears the sub date text and deselects the sub label and unit; displaySubValue and
     * refreshSubDateText select them again when there is a value.
     */
    private void resetSubImages() {
        subHundredThousandsDigit.setImageResource(R.drawable.lcd_num_d_m);
        subTenThousandsDigit.setImageResource(R.drawable.lcd_num_d_m);
        subTensOfThousandsDigit.setImageResource(R.drawable.lcd_num_d_m);
        subHundredsDigit.setImageResource(R.drawable.lcd_num_d_s);
        subTensDigit.setImageResource(R.drawable.lcd_num_d_s);
        subIndicator.setImageResource(R.drawable.lcd_indicator_s);
        subLabel.setSelected(false);
        subText.setText(null);
        subUnitText.setSelected(false);
    }

    /**
     * With no mainDate the text shows a live clock. Only one daemon timer runs at a time. Its
     * ticks are posted to a Handler on the creating thread, so tickClock touches views on that
     * thread. Ticks are skipped while a mainDate is set.
     */
    private void refreshMainDateText() {
        if (mainDate == null) {  // shows current time
            if (clockTimer == null) {
                clockTimer = new Timer(true);
                final Handler handler = new Handler();
                clockTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mainDate == null) {
                                    tickClock();
                                }
                            }
                        });
                    }
                }, 0L, 1000L);
            }
        } else {
            mainText.setText(DateUtils.formatDateTimeUs(mainDate, getResources()));
        }
    }

    /**
     * Selecting the text and the label lights them. With no date only the text is cleared, and the
     * label stays as resetSubImages left it.
     */
    private void refreshSubDateText() {
        if (subDate == null) {
            subText.setText(null);
        } else {
            subText.setText(DateUtils.formatShortDateTime(subDate, getResources()));
            subText.setSelected(true);
            subLabel.setSelected(true);
        }
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.lcd_view, this);

        mainHundredThousandsDigit = findViewById(R.id.main_hundred_thousands_digit);
        mainTenThousandsDigit = findViewById(R.id.main_ten_thousands_digit);
        mainThousandsDigit = findViewById(R.id.main_thousands_digit);
        mainHundredsDigit = findViewById(R.id.main_hundreds_digit);
        mainTensDigit = findViewById(R.id.main_tens_digit);

        mainIndicator = findViewById(R.id.label_main);
        mainText = findViewById(R.id.text_main_top);
        mainUnitText = findViewById(R.id.unit_main);

        subHundredThousandsDigit = findViewById(R.id.sub_hundred_thousands_digit);
        subTenThousandsDigit = findViewById(R.id.sub_ten_thousands_digit);
        subTensOfThousandsDigit = findViewById(R.id.sub_tens_of_thousands_digit);
        subHundredsDigit = findViewById(R.id.sub_hundreds_digit);
        subTensDigit = findViewById(R.id.sub_tens_digit);

        subIndicator = findViewById(R.id.label_sub);
        subLabel = findViewById(R.id.sub_label);
        subText = findViewById(R.id.text_sub_bottom);
        subUnitText = findViewById(R.id.unit_sub);

        // resetAll runs only after every view field has been looked up, because it writes to those
        // views.
        resetAll();
    }

    /**
     * Stops the clock with the view; the next refreshMainDateText starts a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    /**
     * Returns early while a date is set, so the clock never overwrites a fixed date. Otherwise it
     * formats the current time and adds a dot on alternate ticks.
     */
    private void tickClock() {
        if (mainDate != null) {
            return;
        }

        String str = DateUtils.formatDateTimeUs(new Date(), getResources());

        if (blinkOn) {
            str += '.';
        }

        mainText.setText(str);

        blinkOn = !blinkOn;
    }

    /**
     * For mainValue 65320 the places are hundredThousands 0, tenThousands 6, thousands 5, hundreds
     * 3 and tens 2. The top digit keeps its reset image because the value is below 100000, and the
     * rest are drawn with the point box lit. The thousands digit is always drawn, so zero shows as
     * a single 0.
     */
    private void displayMainValue() {
        resetMainImages();

        String packageName = getContext().getPackageName();
        int value = mainValue;
        int hundredThousands = value % 1000000 / 100000;
        int tenThousands = value % 100000 / 10000;
        int thousands = value % 10000 / 1000;
        int hundreds = value % 1000 / 100;
        int tens = value % 100 / 10;

        String imageName;
        int resId;

        // decode main value
        if (100000 <= value) {
            imageName = String.format(Locale.US, "lcd_num_%d_l", hundredThousands);
            // Resolves the drawable by name at run time, so every digit 0 to 9 needs a matching
            // drawable resource for each suffix used.
            resId = getResources().getIdentifier(imageName, "drawable", packageName);
            mainHundredThousandsDigit.setImageResource(resId);
        }

        if (10000 <= mainValue) {
            imageName = String.format(Locale.US, "lcd_num_%d_l", tenThousands);
            resId = getResources().getIdentifier(imageName, "drawable", packageName);
            mainTenThousandsDigit.setImageResource(resId);
        }

        imageName = String.format(Locale.US, "lcd_num_%d_l", thousands);
        resId = getResources().getIdentifier(imageName, "drawable", packageName);
        mainThousandsDigit.setImageResource(resId);

        // A decimal digit is drawn when the fraction is nonzero or when the user has reached that
        // place. With the default limit, typing 6, 5, 0 gives 65000 with decimalState -2, and the
        // 0 in the first decimal place is still shown.
        if (hundreds + tens> 0 || decimalState < -1) {
            imageName = String.format(Locale.US, "lcd_num_%d_m", hundreds);
            resId = getResources().getIdentifier(imageName, "drawable", packageName);
            mainHundredsDigit.setImageResource(resId);
        }

        if (tens > 0 || decimalState < -2) {
            imageName = String.format(Locale.US, "lcd_num_%d_m", tens);
            resId = getResources().getIdentifier(imageName, "drawable", packageName);
            mainTensDigit.setImageResource(resId);
        }

        // decimal point
        if (hundreds + tens > 0 || decimalState < 0) {
            // The point box appears as soon as decimal entry starts, even before any decimal digit
            // is typed.
            mainIndicator.setImageResource(R.drawable.lcd_indicator_box_m);
        }

        // bottom text
        refreshMainDateText();
    }

    /**
     * Unlike the main part, the sub part always draws its three lowest places once the value is
     * positive, and it stays blank for zero or less.
     */
    private void displaySubValue() {
        resetSubImages();

        // ignore 0
        if (subValue <= 0) {
            return;
        }

        // illuminate sub LCD
        subUnitText.setSelected(true);

        String packageName = getContext().getPackageName();
        int value = subValue;
        int hundredThousands = value % 1000000 / 100000;
        int tenThousands = value % 100000 / 10000;
        int thousands = value % 10000 / 1000;
        int hundreds = value % 1000 / 100;
        int tens = value % 100 / 10;

        String imageName;
        int resId;

        // decode sub value
        // most important digit on hundred thousands
        if (100000 <= value) {
            imageName = String.format(Locale.US, "lcd_num_%d_m", hundredThousands);
            resId = getResources().getIdentifier(imageName, "drawable", packageName);
            subHundredThousandsDigit.setImageResource(resId);
        }

        // decode sub value
        if (10000 <= subValue) {
            imageName = String.format(Locale.US, "lcd_num_%d_m", tenThousands);
            resId = getResources().getIdentifier(imageName, "drawable", packageName);
            subTenThousandsDigit.setImageResource(resId);
        }

        imageName = String.format(Locale.US, "lcd_num_%d_m", thousands);
        resId = getResources().getIdentifier(imageName, "drawable", packageName);
        subTensOfThousandsDigit.setImageResource(resId);

        imageName = String.format(Locale.US, "lcd_num_%d_s", hundreds);
        resId = getResources().getIdentifier(imageName, "drawable", packageName);
        subHundredsDigit.setImageResource(resId);

        imageName = String.format(Locale.US, "lcd_num_%d_s", tens);
        resId = getResources().getIdentifier(imageName, "drawable", packageName);
        subTensDigit.setImageResource(resId);

        // decimal point
        subIndicator.setImageResource(R.drawable.lcd_indicator_box);

        if (decimalState < 0) {
            subIndicator.setImageResource(R.drawable.lcd_indicator_box);
        }

        // bottom text
        refreshSubDateText();
    }

    // interface methods
    public boolean startDecimalInput() {
        // Has an effect only while decimalState is 0. If appendDigit has already moved to decimal
        // entry because of maxValue, this returns false.
        if (decimalState == 0) {
            decimalState = -1;
            updateDisplay();
            return true;  // something changed
        }

        return false;  // no change
    }

    /**
     * With maxValue 300000: 6 gives 6000, and 5 gives 65000. Since 650000 exceeds the limit,
     * decimalState drops to -1, so 3 then adds 300 (65300, state -2) and 2 adds 20 (65320, state
     * -3). A further digit is ignored, and so is a leading 0 typed before any other digit.
     */
    public boolean appendDigit(int digit) {
        if (digit < 0 || 9 < digit) {
            throw new IllegalArgumentException("The argument must be in between 0-9.");
        }

        // check flag to replace existing value
        if (resetBeforeAppending) {
            decimalState = 0;
            resetBeforeAppending = false;
            mainValue = 0;
        }

        // ignore leading zeros and digits beyond two decimal places
        if (decimalState < -2 || (digit == 0 && mainValue == 0 && decimalState == 0)) {
            return false;
        }

        if (decimalState == 0) {  // appending integer part
            mainValue = mainValue * 10 + digit * 1000;
        } else if (decimalState == -1) {  // tenths place
            mainValue += digit * 100;
        } else if (decimalState == -2) {  // hundredths place
            mainValue += digit * 10;
        }

        // shift decimal point when overflow
        if (decimalState < 0 || maxValue < mainValue * 10) {
            // In the integer part, the check asks whether one more digit would pass maxValue and,
            // if so, switches to decimal entry for the next digit. In decimal entry, every
            // accepted digit moves one place lower.
            --decimalState;
        }

        updateDisplay();

        return true;  // something changed
    }

    /**
     * Returns whether a nonzero value or a started decimal entry was cleared, judged before the
     * reset. The base value is then shown, but the next digit replaces it.
     */
    public boolean resetValue() {
        boolean changed = mainValue > 0 || decimalState != 0;

        mainValue = baseValue;
        decimalState = 0;
        resetBeforeAppending = true;

        updateDisplay();

        return changed;
    }

    public int getBaseValue() {
        return baseValue;
    }

    public Date getMainDate() {
        return mainDate;
    }

    public int getMainValue() {  // raw input value
        return mainValue;
    }

    public float getMainValueScaled() {
        return mainValue / 1000f;
    }

    /**
     * Leaves baseValue, subDate and resetBeforeAppending alone, and redraws through the reset
     * methods rather than updateDisplay, so the clock is not started here.
     */
    public void resetAll() {
        mainValue = 0;
        subValue = 0;
        decimalState = 0;
        maxValue = 300000;
        mainDate = null;

        // setUnit(null) only dims the unit labels and keeps maxValue, which is why maxValue is set
        // just above.
        setUnit(null);

        resetMainImages();
        resetSubImages();
    }

    /**
     * Rounds to the nearest 10 in scaled units, dropping the third decimal: 65327 becomes
     * round(6532.7) * 10 = 65330. It only stores the reading, so updateDisplay must follow to show
     * it.
     */
    public void setMainReading(long timeInMillis, int scaledValue) {
        mainValue = Math.round(scaledValue * 0.1f) * 10;
        mainDate = new Date(timeInMillis);
    }

    /**
     * A time or value of zero or less clears the sub reading and its images at once. Otherwise the
     * value is rounded as in setMainReading and appears on the next updateDisplay.
     */
    public void setSubReading(long timeInMillis, int scaledValue) {
        if (timeInMillis <= 0 || scaledValue <= 0) {
            subValue = 0;
            subDate = null;

            resetSubImages();
        } else {
            subValue = Math.round(scaledValue * 0.1f) * 10;
            subDate = new Date(timeInMillis);
        }
    }

    public void updateDisplay() {
        displayMainValue();
        displaySubValue();
    }

    public void setBaseValue(int value) {
        baseValue = value;
    }

    /**
     * Null switches the main line back to the live clock on the next updateDisplay.
     */
    public void setMainDate(Date date) {
        mainDate = date;
    }

    public void setShouldResetBeforeAppending(boolean shouldReset) {
        resetBeforeAppending = shouldReset;
    }

    /**
     * Null dims both unit labels and keeps their text and maxValue. Any other unit sets the label
     * text and picks the appendDigit limit: 89000 for %, 661386.8 for lb and 300000 otherwise.
     */
    public void setUnit(String unit) {
        if (unit == null) {
            mainUnitText.setSelected(false);
            subUnitText.setSelected(false);
        } else {
            mainUnitText.setSelected(true);
            mainUnitText.setText(unit);
            subUnitText.setText(unit);

            switch (unit) {
                case "%":
                    maxValue = 89000f;
                    break;
                case "lb":
                    maxValue = 661386.8f;
                    break;
                default:
                    maxValue = 300000f;
                    break;
            }
        }
    }

}
