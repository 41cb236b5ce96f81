/*
 * Drives the weight input screen end to end through its keypad, OK button, time picker and edit
 * mode. The tests check what it starts, what result it returns, and what reaches the measurement
 * and note files. Persistence is proved by reloading the store after a state reset, not by reading
 * the instance the activity used. Each test begins configured, in kilograms, so the launcher opens
 * the input screen directly. Weights and body fat travel as integers scaled by 1000: 65.5 kg
 * becomes 65500.
 */
package jp.belrovan.simpleweight.input;

import static jp.belrovan.simpleweight.Ui.returnFrom;
import static jp.belrovan.simpleweight.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.measure.MeasurementStore;
import app.notes.NoteStore;
import app.settings.AppSettings;

import java.io.File;
import java.util.Calendar;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.Ui;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.graph.GraphActivity;
import jp.belrovan.simpleweight.note.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InputActivityTest {

    /**
     * The current time is cut to whole seconds before the three days are taken off. For example,
     * 1,234,567 ms becomes 1,234,000 ms, so T matches a time stored at second precision.
     */
    private final long T = System.currentTimeMillis() / 1000 * 1000 - 3 * 86_400_000L;   // a record 3 days old

    private Context context;
    private AppSettings settings;

    @Before
    public void configured() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(context);
        // With setup marked done, launching opens the input screen instead of the setup flow; kg
        // fixes the unit that the typed digits mean.
        settings.setConfigReady(true);
        settings.setWeightUnit("kg");
    }

    private ActivityController<InputActivity> launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so it is live and on screen
        // when returned.
        return Robolectric.buildActivity(InputActivity.class, intent).setup();
    }

    private Intent launcher() {
        // The same intent the home screen uses, so launch-only behaviour such as the passcode
        // check runs as in real use.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private Intent edit() {
        // EDIT_TIME puts the input screen in edit mode for the record stored at exactly T.
        return new Intent(context, InputActivity.class).putExtra("EDIT_TIME", T);
    }

    /** The store as the next start of the app reads it from its files. */
    private MeasurementStore restartedStore() throws Exception {
        AppTestState.reset();
        MeasurementStore store = MeasurementStore.getInstance(context);
        // The reloaded store loads its records before any find call.
        store.ensureLoaded(context);
        return store;
    }

    private Intent graphOpenedBy(Activity input) {
        // Takes the next started activity off the shadow's queue, so each call consumes one start.
        Intent graph = shadowOf(input).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        return graph;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void recordsTodaysWeightInItsFileAndOpensTheGraph() throws Exception {
        ActivityController<InputActivity> controller = launch(launcher());
        InputActivity input = controller.get();
        assertEquals(View.VISIBLE, input.findViewById(R.id.lcd_input_section).getVisibility());

        // Refusal is checked two ways: nothing is started, and no weight file is written.
        tap(input, "3", "0", "0", "5");   // 300.5 kg: over the range, refused
        input.findViewById(R.id.button_back_lcd).performClick();
        assertNull(shadowOf(input).getNextStartedActivity());
        assertFalse(new File(context.getFilesDir(), "weight_a.dat").exists());

        tap(input, "6", "5", ".", "5");   // the point comes by itself after 65: the key shows its advice
        assertEquals(context.getString(R.string.title_decimal_point_advice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        input.findViewById(R.id.button_back_lcd).performClick();
        Intent graph = graphOpenedBy(input);
        long time = graph.getLongExtra("NEW_PLOT_TIME", 0);
        // 65.5 kg times 1000 gives 65500, and the graph receives the same value that is stored
        // under NEW_PLOT_TIME.
        assertEquals(65500, graph.getIntExtra("NEW_PLOT_VALUE", 0));
        assertEquals(65500, restartedStore().findWeightExact(time).value);

        returnFrom(controller, graph, Activity.RESULT_CANCELED, null);   // back from the graph: OK works again
        assertTrue(input.findViewById(R.id.button_back_lcd).isEnabled());

        View graphButton = input.findViewById(R.id.button_graph);   // whole on a 360dp screen, it opens the graph
        int[] at = new int[2];
        graphButton.getLocationOnScreen(at);
        // The button's right edge, its screen x plus its width, must not pass the window's right
        // edge.
        assertTrue(at[0] + graphButton.getWidth() <= input.getWindow().getDecorView().getWidth());
        graphButton.performClick();
        graphOpenedBy(input);
    }

    @Test
    public void clockStopsWithTheScreen() throws Exception {
        ActivityController<InputActivity> controller = launch(launcher());
        TextView clock = controller.get().findViewById(R.id.lcd_input_weight).findViewById(R.id.text_main_top);
        controller.pause().stop().destroy();
        Ui.idle(0);
        String shown = clock.getText().toString();
        // Sleeping just over one second would let a still-running clock change its text once.
        Thread.sleep(1100);   // a tick of the clock, were it still running
        Ui.idle(0);
        assertEquals(shown, clock.getText().toString());
    }

    @Test
    public void poundsAreConvertedToKilogramsForTheRangeAndTheStore() throws Exception {
        settings.setWeightUnit("lb");
        InputActivity input = launch(launcher()).get();

        tap(input, "2", "0");   // 20 lb is 9.07 kg: under the range
        input.findViewById(R.id.button_back_lcd).performClick();
        assertNull(shadowOf(input).getNextStartedActivity());

        tap(input, "1", "5", "0");
        input.findViewById(R.id.button_back_lcd).performClick();
        Intent graph = graphOpenedBy(input);
        // 150 lb is 150 × 0.45359237 = 68.0388555 kg, stored as 68038 after truncation rather than
        // rounding.
        assertEquals(68038, graph.getIntExtra("NEW_PLOT_VALUE", 0));   // 150 lb, truncated to grams
        assertEquals(68038, restartedStore().findWeightExact(graph.getLongExtra("NEW_PLOT_TIME", 0)).value);
    }

    @Test
    public void weightAndBodyFatAreSavedUnderOneTime() throws Exception {
        settings.setBodyFatOn(true);
        InputActivity input = launch(launcher()).get();
        View weightTab = input.findViewById(R.id.image_button_weight);

        tap(input, "6", "5", "5");
        input.findViewById(R.id.button_back_lcd).performClick();
        tap(input);
        assertNull(shadowOf(input).getNextStartedActivity());
        assertTrue(input.findViewById(R.id.image_button_body_fat).isSelected());
        input.onWindowFocusChanged(true);   // as when a dialog closes: body fat stays in view
        assertEquals(0f, input.findViewById(R.id.lcd_input_body_fat).getTranslationY(), 0f);

        tap(input, "C");   // body fat unchanged: back to weight
        assertTrue(weightTab.isSelected());
        input.findViewById(R.id.button_back_lcd).performClick();
        tap(input, "8", "9", "5");   // 89.5 %: over the range, refused
        input.findViewById(R.id.button_back_lcd).performClick();
        assertNull(shadowOf(input).getNextStartedActivity());

        // 22.5 % is stored as 22500, on the same ×1000 scale as weight.
        tap(input, "2", "2", "5");
        input.findViewById(R.id.button_back_lcd).performClick();
        // Both values are looked up at the one time the graph received, so both entries must share
        // it exactly.
        long time = graphOpenedBy(input).getLongExtra("NEW_PLOT_TIME", 0);
        MeasurementStore store = restartedStore();
        assertEquals(65500, store.findWeightExact(time).value);
        assertEquals(22500, store.findBodyFatExact(time).value);
    }

    @Test
    public void pickedTimeBecomesTheTimeOfANewEntry() throws Exception {
        ActivityController<InputActivity> controller = launch(launcher());
        InputActivity input = controller.get();
        input.findViewById(R.id.lcd_input_weight).performClick();
        // Clicking the weight display starts the time picker; its PICKED_DATE is fed back as the
        // picker's OK result.
        Intent pick = shadowOf(input).getNextStartedActivity();
        long picked = pickYesterdayAt0730(pick);
        returnFrom(controller, pick, Activity.RESULT_OK, new Intent().putExtra("PICKED_DATE", picked));

        tap(input, "6", "5", "5");
        input.findViewById(R.id.button_back_lcd).performClick();
        Intent graph = graphOpenedBy(input);
        assertEquals(picked, graph.getLongExtra("NEW_PLOT_TIME", 0));
        // A picked time marks the graph launch as past-data input, as well as setting the plot
        // time.
        assertTrue(graph.getBooleanExtra("OPEN_WITH_PAST_DATA_INPUT", false));
        assertEquals(65500, restartedStore().findWeightExact(picked).value);
    }

    /** Runs the time picker the intent starts; returns its PICKED_DATE. */
    private long pickYesterdayAt0730(Intent pick) {
        assertEquals(TimePickerActivity.class.getName(), pick.getComponent().getClassName());
        TimePickerActivity picker = Robolectric.buildActivity(TimePickerActivity.class, pick).setup().get();
        Calendar day = Calendar.getInstance();
        // The picker starts from the INITIAL_TIME it was given, and the day is moved back one from
        // there, so the test does not depend on the date it runs.
        day.setTimeInMillis(pick.getLongExtra("INITIAL_TIME", 0));
        day.add(Calendar.DATE, -1);
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.findViewById(R.id.time_button).performClick();
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(7);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(30);
        tap(picker, "OK");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        long picked = shadowOf(picker).getResultIntent().getLongExtra("PICKED_DATE", 0);
        day.set(Calendar.HOUR_OF_DAY, 7);
        day.set(Calendar.MINUTE, 30);
        day.set(Calendar.SECOND, 0);
        // Only whole seconds are compared. The picker sets seconds to zero, but the milliseconds
        // left from INITIAL_TIME may differ from the picker's.
        assertEquals(day.getTimeInMillis() / 1000, picked / 1000);
        return picked;
    }

    @Test
    public void editUpdatesTheRecordAndEndsWithItsResult() throws Exception {
        MeasurementStore store = restartedStore();
        // A 65.0 kg record is saved at T before the screen opens in edit mode, so the display can
        // show it.
        store.addWeightTimed(65000, T);
        store.save(context);

        InputActivity input = launch(edit()).get();
        assertEquals(65000, ((LCDView) input.findViewById(R.id.lcd_input_weight)).getMainValue());
        assertEquals(View.VISIBLE, input.findViewById(R.id.layout_edit_banner).getVisibility());
        tap(input, "6", "6", "5");
        input.findViewById(R.id.button_back_lcd).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // OK in edit mode finishes with RESULT_OK and hands back EDITED_TIME, which is T because
        // the time was not changed.
        assertEquals(T, shadowOf(input).getResultIntent().getLongExtra("EDITED_TIME", 0));
        assertTrue(input.isFinishing());
        assertEquals(66500, restartedStore().findWeightExact(T).value);

        input = launch(edit()).get();
        input.findViewById(R.id.button_back).performClick();
        // Back from edit mode finishes with result code 222, and leaving the screen through pause
        // and stop finishes it with 223.
        assertEquals(222, shadowOf(input).getResultCode());
        assertTrue(input.isFinishing());

        ActivityController<InputActivity> left = launch(edit());
        left.pause().stop();
        assertEquals(223, shadowOf(left.get()).getResultCode());
        assertTrue(left.get().isFinishing());
    }

    @Test
    public void editAtAnotherTimeMovesWeightBodyFatAndNote() throws Exception {
        settings.setBodyFatOn(true);
        MeasurementStore store = restartedStore();
        // Weight and body fat are saved as a pair at T, and a note is saved at the same T, so all
        // three belong to one entry.
        store.addPair(65000, 20000, T);
        store.save(context);
        Note note = new Note();
        note.time = T;
        note.text = "ran 5 km";
        NoteStore.getInstance(context).addNote(note);
        NoteStore.getInstance(context).save(context);

        ActivityController<InputActivity> controller = launch(edit());
        InputActivity input = controller.get();
        input.findViewById(R.id.button_time_picker_lcd).performClick();
        Intent pick = shadowOf(input).getNextStartedActivity();
        long picked = pickYesterdayAt0730(pick);
        returnFrom(controller, pick, Activity.RESULT_OK, new Intent().putExtra("PICKED_DATE", picked));
        input.findViewById(R.id.button_back_lcd).performClick();   // weight kept
        tap(input);
        input.findViewById(R.id.button_back_lcd).performClick();   // body fat kept
        assertEquals(picked, shadowOf(input).getResultIntent().getLongExtra("EDITED_TIME", 0));

        store = restartedStore();
        // After the move nothing is left at T; the values and the single note all sit at the
        // picked time.
        assertNull(store.findWeightExact(T));
        assertNull(store.findBodyFatExact(T));
        assertEquals(65000, store.findWeightExact(picked).value);
        assertEquals(20000, store.findBodyFatExact(picked).value);
        NoteStore notes = NoteStore.getInstance(context);
        assertEquals(1, notes.getNotes().size());
        assertEquals(picked, notes.getNotes().get(0).time);
        assertEquals("ran 5 km", notes.getNotes().get(0).text);
    }
}
