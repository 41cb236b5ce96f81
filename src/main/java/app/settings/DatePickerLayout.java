/*
 * Builds the reference-day picker: init inflates the layout, binds the views and seeds the picker
 * from the stored reference date, falling back to the time of the latest measurement. Two buttons
 * move the picker to the latest measurement's day or to today. getSelectedDate is read on demand
 * and turns the chosen day into the timestamp of the latest measurement up to the end of that day,
 * or 0 when the latest measurement's own day is chosen. onDateChanged does nothing, so no state
 * tracks the picker between calls.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.TimedValue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dialog content for choosing a reference day. The range runs from the day of the first measurement
 * up to now.
 */
public class DatePickerLayout extends FrameLayout implements DatePicker.OnDateChangedListener {

    private AppSettings settings;
    private MeasurementStore repository;

    private DatePicker datePicker;

    public DatePickerLayout(final Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflation must come before bindViews, because findViewById only finds children once the
     * layout has been inflated into this view.
     */
    private void init(final Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialog_reference_weight, this);

        settings = AppSettings.getInstance(context);
        repository = MeasurementStore.getInstance(context);

        bindViews();

        long referenceDate = settings.getReferenceDate();
        final long lastListedDate = repository.lastWeightTime();
        // A stored 0 means no reference day has been chosen, so the latest measurement's time
        // stands in for it.
        if (0 == referenceDate) {
            referenceDate = lastListedDate;
        }

        // Still being 0 here means there are no measurements at all, so the picker is disabled and
        // left without a listener or range limits.
        if (0 == referenceDate) {
            datePicker.setEnabled(false);
        } else {
            final Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date(referenceDate));

            final int year = calendar.get(Calendar.YEAR);
            final int monthOfYear = calendar.get(Calendar.MONTH);
            final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            datePicker.init(year, monthOfYear, dayOfMonth, this);

            // The lower limit comes from the first measurement's time passed through
            // startOfDayPlusHours with zero hours, and the upper limit is the current time.
            final long minDate = DateUtils.startOfDayPlusHours(repository.firstWeightTime(), 0);
            datePicker.setMinDate(minDate);

            final Date maxDate = new Date();
            datePicker.setMaxDate(maxDate.getTime());
        }
    }

    private void bindViews() {
        datePicker = findViewById(R.id.datePicker);

        final Button goToLastMeasurementButton = findViewById(R.id.ui_last_measurement_btn);
        goToLastMeasurementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final long lastListed = repository.lastWeightTime();
                // 0 means no measurement exists, and in that case the button leaves the picker
                // unchanged.
                if (0 < lastListed) {
                    final Calendar calendar = new GregorianCalendar();
                    calendar.setTime(new Date(lastListed));

                    datePicker.updateDate(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                }
            }
        });

        final Button goToTodayButton = findViewById(R.id.ui_today_btn);
        goToTodayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar calendar = new GregorianCalendar();
                calendar.setTime(new Date());

                datePicker.updateDate(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
            }
        });

        datePicker = findViewById(R.id.datePicker);
    }

    public long getSelectedDate() {
        final int year = datePicker.getYear();
        final int monthOfYear = datePicker.getMonth();
        final int dayOfMonth = datePicker.getDayOfMonth();

        // With no measurements this is 0, so the comparison below is against the epoch's date in
        // the device time zone.
        final long lastListedDate = repository.lastWeightTime();

        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(lastListedDate));
        final int lastListedYear = calendar.get(Calendar.YEAR);
        final int lastListedMonth = calendar.get(Calendar.MONTH);
        final int lastListedDay = calendar.get(Calendar.DAY_OF_MONTH);

        // If the date is the latest listed, then return 0.  Otherwise return the time of the most
        // recent measurement up to the end of the selected date (just before midnight).
        if ((year == lastListedYear) && (monthOfYear == lastListedMonth) && (dayOfMonth == lastListedDay)) {
            return 0;
        } else {
            // Adding one to the day relies on the calendar's lenient default to roll over: 31
            // January (month 0, day 31) becomes 1 February, and 31 December becomes 1 January of
            // the next year.
            calendar.set(year, monthOfYear, dayOfMonth + 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // The next day's midnight less 1 ms, so a measurement taken at any time on the
            // selected day still qualifies, also on a day of 23 or 25 hours.
            final Date endOfSelectedDate = new Date(calendar.getTimeInMillis() - 1);
            // A null result is mapped to 0, the same value returned when the latest measurement's
            // day is chosen.
            final TimedValue reference_tw = repository.getWeightBefore(endOfSelectedDate.getTime());

            return reference_tw != null ? reference_tw.timestamp : 0;
        }
    }

    /**
     * Left empty because the selection is only read when getSelectedDate is called.
     */
    @Override
    public void onDateChanged(
            DatePicker view,
            int year,
            int monthOfYear,
            int dayOfMonth) {
    }

}
