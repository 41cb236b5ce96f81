/*
 * Lets the user pick a date and a time with two pickers, switching between them with a date button
 * and a time button whose labels show the current choice. okButtonPressed returns the choice as
 * epoch milliseconds in PICKED_DATE with RESULT_OK, and the cancel button returns RESULT_CANCELED.
 * Closing the message bubble opens help mode 1 with request 400. onStop finishes the screen unless
 * help was opened or the banner ad was clicked, and onStart and onStop clear those flags again.
 * When help reports 4444 for that request, this screen finishes too.
 */
package jp.belrovan.simpleweight.input;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.measure.Region;
import app.measure.SpeechBubble;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.common.view.MessageView;
import jp.belrovan.simpleweight.help.HelpActivity;


public class TimePickerActivity extends Activity implements
        DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener,
        MessageView.MessageViewListener {

    private AdView adView;
    private Button dateButton;
    private Button timeButton;
    private DatePicker datePicker;
    private TimePicker timePicker;

    private long baseTime;
    /**
     * Set by the ad listener so that the stop caused by opening the ad keeps this screen; onStop
     * clears it after each stop.
     */
    private boolean adClicked;
    /**
     * Set just before help starts so that the stop which follows keeps this screen; onStart clears
     * it when this screen returns.
     */
    private boolean helpOpened;

    /**
     * Seconds and milliseconds are set to 0; the other listed fields come from the two pickers.
     */
    private long buildPickedTime() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * DatePicker months start at 0, hence the +1. The date is unpadded, while hour and minute are
     * padded to two digits. The down mark goes on the button whose picker is hidden.
     */
    private void refreshLabels() {
        String dateText = "" + datePicker.getYear() + '/' + (datePicker.getMonth() + 1) + '/' + datePicker.getDayOfMonth();
        String timeText = String.format(Locale.US, "%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());

        if (dateButton.isSelected()) {
            timeText += " \u25bc";
        } else {
            dateText += " \u25bc";
        }

        dateButton.setText(dateText);
        timeButton.setText(timeText);
    }

    /**
     * Sets no result data. finish comes before the transition call so that the slide animation
     * applies to the close.
     */
    public void cancelButtonPressed(View sender) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // MessageViewListener interface methods
    @Override
    public void onCloseClicked() {
        // setup help activity
        helpOpened = true;

        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("HELP_MODE", 1);

        // launch help activity
        startActivityForResult(intent, 400);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onMessageShown(SpeechBubble message) {
    }

    public void dateButtonPressed(View sender) {
        dateButton.setSelected(true);
        timeButton.setSelected(false);

        dateButton.setBackgroundColor(getResources().getColor(R.color.bg_picker_label_active));
        timeButton.setBackgroundColor(getResources().getColor(R.color.bg_picker_label));

        datePicker.setVisibility(View.VISIBLE);
        timePicker.setVisibility(View.GONE);

        refreshLabels();
    }

    public void okButtonPressed(View sender) {
        Intent intent = new Intent();
        // The pickers are read at press time; the change callbacks only refresh the labels.
        intent.putExtra("PICKED_DATE", buildPickedTime());
        setResult(Activity.RESULT_OK, intent);
        finish();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onPreviewDataChanged(Region data) {
    }

    // interface methods
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        refreshLabels();
    }

    // lifecycle methods
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // HelpActivity finishes with 4444 when it is stopped other than by its Done button, so
        // leaving the app from help closes this screen too. All other results are ignored.
        boolean killSelf = requestCode == 400 && resultCode == 4444;

        if (killSelf) {
            finish();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_date_time);

        MessageView messageView = findViewById(R.id.message_view);
        messageView.listener = this;

        datePicker = findViewById(R.id.date_picker);
        timePicker = findViewById(R.id.time_picker);

        dateButton = findViewById(R.id.date_button);
        timeButton = findViewById(R.id.time_button);

        Intent intent = getIntent();
        // Both extras default to the current time when absent.
        long inputTime = intent.getLongExtra("INITIAL_TIME", System.currentTimeMillis());
        baseTime = intent.getLongExtra("BASE_TIME", System.currentTimeMillis());

        // The earliest selectable date is 180 days before the initial time, and the latest is the
        // current moment.
        datePicker.setMinDate(inputTime - TimeUnit.DAYS.toMillis(180L));  // up to 180 days earlier
        datePicker.setMaxDate(System.currentTimeMillis());  // only this or earlier

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(inputTime));

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // init both sets the shown date and registers this activity for onDateChanged.
        datePicker.init(year, month, dayOfMonth, this);

        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);

        SpeechBubble message = new SpeechBubble();
        message.text = getString(R.string.message_pick_date_time);

        messageView.displayMessage(message);

        // Starts with the date picker visible and fills both labels, which needs the pickers
        // initialised just above.
        dateButtonPressed(dateButton);

        // show banner
        adView = findViewById(R.id.ad_view);

        AdRequest adRequest = new AdRequest.Builder().build();
        // onAdClicked marks the stop that follows, so onStop keeps this screen while the ad is
        // open.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                adClicked = true;  // don't finish activity, if ad is opened
            }
        });
        adView.loadAd(adRequest);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        refreshLabels();
    }

    @Override
    public void onTimeSelected(long time) {
    }

    public void timeButtonPressed(View sender) {
        dateButton.setSelected(false);
        timeButton.setSelected(true);

        dateButton.setBackgroundColor(getResources().getColor(R.color.bg_picker_label));
        timeButton.setBackgroundColor(getResources().getColor(R.color.bg_picker_label_active));

        datePicker.setVisibility(View.GONE);
        timePicker.setVisibility(View.VISIBLE);

        refreshLabels();
    }

    /**
     * Runs again when help closes, so the next stop is judged afresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        helpOpened = false;  // reset flag
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Any other stop, such as switching apps, finishes the screen without setting a result, so
        // the caller receives RESULT_CANCELED.
        if (!helpOpened && !adClicked) {
            finish();
        }

        adClicked = false;  // reset flag
    }

}
