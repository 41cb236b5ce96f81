/*
 * Drives the graph screen through Robolectric with native drawing on a fixed 360x640 dp screen.
 * Setup stores the settings that first-run configuration would leave, then helpers seed weights
 * and open the graph from the input screen's save or graph button. Touches are built at plot
 * positions computed from the GraphView's traits, and colours are read from a drawn bitmap. frame
 * and pass stand in for frame callbacks and elapsed time. The tests cover drawing, the empty
 * placeholder, range buttons, tap, double-tap and long-press behaviour, editing and deleting,
 * timed bubbles and dialogs, and buttons that start other screens.
 */
package jp.belrovan.simpleweight.graph;

import static jp.belrovan.simpleweight.Ui.idle;
import static jp.belrovan.simpleweight.Ui.returnFrom;
import static jp.belrovan.simpleweight.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.measure.MeasurementStore;
import app.measure.TimedValue;
import app.notes.NoteStore;
import app.settings.AppSettings;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.Ui;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.adcontent.AdContentActivity;
import jp.belrovan.simpleweight.config.ConfigActivity;
import jp.belrovan.simpleweight.help.HelpActivity;
import jp.belrovan.simpleweight.input.InputActivity;
import jp.belrovan.simpleweight.note.Note;
import jp.belrovan.simpleweight.note.NoteActivity;
import jp.belrovan.simpleweight.share.ShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics mode makes draw() produce real pixels for colourAt to read. The size qualifier
 * keeps the layout dimensions the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GraphActivityTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;

    private Context context;
    private AppSettings settings;
    private MeasurementStore store;

    @Before
    public void installedAndSetUp() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(context);
        settings.setConfigReady(true);   // what the first-run setup stores
        // Height in millimetres (1.70 m), which the BMI assertions use.
        settings.setUserHeight(1700);
        // Weights are in grams, so the target is 60 kg.
        settings.setUserTargetWeight(60000);
        settings.setWeightUnit("kg");
        store = MeasurementStore.getInstance(context);
        store.ensureLoaded(context);
    }

    @After
    public void clearRemoteConfig() {
        // Clears the remote config values set by the ad test so they don't carry into later tests.
        System.clearProperty("remote_config.should_show_ad_content");
        System.clearProperty("remote_config.ad_content_url");
        System.clearProperty("remote_config.ad_gift_url");
    }

    /** 20:00 (an evening record) of the day this many days ago. */
    private static long evening(int daysAgo) {
        // Uses the default time zone; daysAgo 0 is this evening.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 20);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Weights stored on earlier days: 70 kg the first day, 0.1 kg less each day up to yesterday. */
    private void stored(int days) {
        // Stores one weight per day from oldest to yesterday, d days back storing 70000 - (days -
        // d) * 100. For example, stored(20) gives 70.0 kg twenty days ago, 68.5 kg five days ago,
        // 68.4 kg four days ago and 68.1 kg yesterday.
        for (int d = days; 1 <= d; d--) {
            store.addPair(70000 - (days - d) * 100, 0, evening(d));
        }
        // Writes to the files so that screens started afterwards read the same weights.
        store.save(context);
    }

    /** Types the weight on the input screen, saves it and opens the graph it starts. */
    private ActivityController<GraphActivity> saveAndOpenGraph(String... keys) {
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        tap(input, keys);
        // Saving from the input screen is what starts the graph; its intent is then taken from the
        // shadow.
        input.findViewById(R.id.button_back_lcd).performClick();
        return open(shadowOf(input).getNextStartedActivity());
    }

    private ActivityController<GraphActivity> graphButton() {
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        input.findViewById(R.id.button_graph).performClick();
        return open(shadowOf(input).getNextStartedActivity());
    }

    private static ActivityController<GraphActivity> open(Intent intent) {
        // Fails at once if the saved or tapped button started some other screen.
        assertEquals(GraphActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GraphActivity> graph = Robolectric.buildActivity(GraphActivity.class, intent).setup();
        frame(graph.get());
        return graph;
    }

    /** What a drawn frame does besides drawing: scroll listeners hear of scrolling; posted work runs. */
    private static void frame(Activity activity) {
        try {
            // dispatchOnScrollChanged is not public, so it is called by reflection. If it can't be
            // found, the reflection error becomes an AssertionError so the test fails instead of
            // skipping the scroll step.
            Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
            dispatch.setAccessible(true);
            dispatch.invoke(activity.getWindow().getDecorView().getViewTreeObserver());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void pass(long millis) {
        // Moves the main looper's clock forward and runs the delayed messages that fall due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static GraphView graphView(Activity graph) {
        return graph.findViewById(R.id.graph_view);
    }

    private static String message(Activity graph) {
        return ((TextView) graph.findViewById(R.id.message)).getText().toString();
    }

    /** The popup in the graph that shows (info on a tap, edit on a long press). */
    private static NoteSummaryView shownPopup(Activity graph) {
        ViewGroup popups = graph.findViewById(R.id.popup_container);
        for (int i = 0; i < popups.getChildCount(); i++) {
            View child = popups.getChildAt(i);
            // A popup counts only when it is visible and fully opaque, so one still fading in or
            // out is ignored. Null means no popup shows.
            if (child instanceof NoteSummaryView && child.getVisibility() == View.VISIBLE && child.getAlpha() == 1f) {
                return (NoteSummaryView) child;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The point of a plot on the data layer (layer coordinates). */
    private static float[] at(Activity graph, long time, int value) {
        GraphView view = graphView(graph);
        View layer = graph.findViewById(R.id.graph_line);
        // Time maps linearly onto the layer width: startTime gives x = 0 and endTime gives x =
        // width.
        float x = (time - view.getTraits().startTime) * layer.getWidth() / (float) (view.getTraits().endTime - view.getTraits().startTime);
        // y is flipped because screen y grows downward, so minWeight maps to the layer's bottom (y
        // = height) and maxWeight to y = 0.
        float y = layer.getHeight() - (value - view.getTraits().minWeight) * layer.getHeight() / (float) (view.getTraits().maxWeight - view.getTraits().minWeight);
        return new float[]{x, y};
    }

    private static void touch(View view, long downTime, long time, int action, float[] point) {
        // Uses meta state 0. The event is recycled after dispatch since obtain() takes it from a
        // pool.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, point[0], point[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** One tap, or two 150 ms apart for a double tap. */
    private static void tapAt(Activity graph, float[] point, int taps) {
        View layer = graph.findViewById(R.id.graph_line);
        long t = SystemClock.uptimeMillis();
        // Each tap is a DOWN at t and an UP 50 ms later sharing that down time. A second tap
        // starts 150 ms after the first.
        for (int i = 0; i < taps; i++, t += 150) {
            touch(layer, t, t, MotionEvent.ACTION_DOWN, point);
            touch(layer, t, t + 50, MotionEvent.ACTION_UP, point);
        }
        idle();
    }

    private static void longPressAt(Activity graph, float[] point) {
        View layer = graph.findViewById(R.id.graph_line);
        long t = SystemClock.uptimeMillis();
        touch(layer, t, t, MotionEvent.ACTION_DOWN, point);
        // The pointer stays down while pending work runs before the UP is sent, at a later uptime,
        // so this is not read as a quick tap.
        idle();
        touch(layer, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point);
        idle();
    }

    /** The screen as drawn. */
    private static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Sized to the whole window and drawn through the full view tree, so the bitmap's
        // coordinates are window coordinates.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour on the screen at a point of the (scrolled) data layer. */
    private static int colourAt(Activity graph, Bitmap screen, float x, float y) {
        int[] layer = new int[2];
        // The layer's window offset includes any scrolling. Adding the layer-relative point and
        // rounding to the nearest pixel gives the matching bitmap pixel.
        graph.findViewById(R.id.graph_line).getLocationInWindow(layer);
        return screen.getPixel(layer[0] + Math.round(x), layer[1] + Math.round(y));
    }

    @Test
    public void afterASaveTheGraphDrawsTheStoredWeightsTargetAndSelectsTheNewPlot() {
        stored(20);
        GraphActivity graph = saveAndOpenGraph("6", "4").get();
        GraphView view = graphView(graph);

        TimedValue latest = store.getLatest();
        assertEquals(64000, latest.value);
        assertEquals(latest.timestamp, view.getCurrentPlot().timestamp);
        NoteSummaryView popup = shownPopup(graph);
        assertEquals("64", text(popup, R.id.weight_text));
        // 64 / 1.70² = 22.15, shown as 22.1.
        assertEquals("22.1", text(popup, R.id.bmi_text));   // 64 kg at 1.70 m
        assertEquals(View.GONE, graph.findViewById(R.id.placeholder_image).getVisibility());
        assertTrue(message(graph).startsWith("Entry for ") && message(graph).endsWith(" saved."));

        // Grid, axis labels and the target summary; the value range takes in the target (60 kg).
        assertTrue(view.getTraits().minWeight < 60000 && 70000 < view.getTraits().maxWeight);
        assertFalse(view.getTraits().gridValues.isEmpty());
        ViewGroup labels = graph.findViewById(R.id.left_numbers);
        // The label column holds one more child than there are grid values.
        assertEquals(view.getTraits().gridValues.size() + 1, labels.getChildCount());
        assertEquals("Goal 60kg (4kg to go)", text(graph.getWindow().getDecorView(), R.id.target_text));

        // The line between two stored weights and the dashed target line are on the data layer.
        Bitmap screen = screen(graph);
        float[] a = at(graph, evening(5), 68500);
        float[] b = at(graph, evening(4), 68400);
        // The midpoint between the plots five and four days back (68.5 kg and 68.4 kg) lies on the
        // line joining them.
        assertEquals(graph.getColor(R.color.graph_line_color), colourAt(graph, screen, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2));
        // Rounds x down to a multiple of 8 and adds 2. For example, a[0] = 101.3 gives 96 + 2 =
        // 98, 2 px into a pattern period. The y value comes from the target weight alone, since y
        // does not depend on time.
        int dash = 8 * (int) (a[0] / 8) + 2;   // within a 4 dp dash of the 8 dp pattern
        assertEquals(graph.getColor(R.color.target_line_color), colourAt(graph, screen, dash, at(graph, 0, 60000)[1]));
    }

    @Test
    public void withoutWeightsTheGraphShowsItsPlaceholder() {
        GraphActivity graph = graphButton().get();
        assertEquals(View.VISIBLE, graph.findViewById(R.id.placeholder_image).getVisibility());
        assertEquals(View.GONE, graph.findViewById(R.id.graph_line).getVisibility());
        assertEquals(graph.getString(R.string.hint_menu), message(graph));
    }

    @Test
    public void rangeButtonsRedrawTheWindowWithAveragesOnLongSpansAndSaveTheSpan() {
        // With this setting on, choosing a range also stores it as the last range, which is
        // checked below.
        settings.setSaveLastGraphRangeOn(true);
        stored(400);
        GraphActivity graph = graphButton().get();
        GraphView view = graphView(graph);

        tap(graph, "365");
        assertEquals(365, view.getNumDaysPerScreen());
        // A 365-day screen draws 31-day averages, and the window spans at least those 365 days.
        assertEquals(31, view.getTraits().averageRange);   // monthly averages
        assertTrue(graph.findViewById(R.id.range_long_button).isSelected());
        assertEquals(365, settings.getLastNumDaysPerScreen());
        assertTrue(365L * DAY <= view.getTraits().endTime - view.getTraits().startTime);
        // The monthly points are drawn in the averaged colour.
        Bitmap bitmap = screen(graph);
        int averaged = graph.getColor(R.color.day_range_points_color);
        int found = 0;
        // Checks every second pixel in both directions; a single pixel of the averaged colour is
        // enough.
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                found += bitmap.getPixel(x, y) == averaged ? 1 : 0;
            }
        }
        assertTrue(0 < found);

        tap(graph, "1095");
        assertEquals(90, view.getTraits().averageRange);   // quarters
        tap(graph, "7");
        assertEquals(0, view.getTraits().averageRange);    // raw points again
        assertEquals(7, view.getNumDaysPerScreen());
    }

    @Test
    public void tapShowsThePlotAndItsNoteDoubleTapZoomsAndDraggingLoadsEarlierData() {
        settings.setBodyFatOn(true);
        stored(40);
        // An extra weight an hour after the third evening back. With stored(40) that evening holds
        // 66.3 kg and yesterday 66.1 kg, which is where the expected differences come from.
        store.addPair(66500, 22500, evening(3) + 3_600_000L);
        Note note = new Note();
        note.time = evening(3) + 3_600_000L;
        note.text = "dinner out";
        note.partyOn = true;
        NoteStore.getInstance(context).addNote(note);
        GraphActivity graph = graphButton().get();
        GraphView view = graphView(graph);

        // A note with an event opens the 20 dp note area; its text flag stands on the area's top.
        assertEquals(20, view.getTraits().noteMargin);
        // The top of the note area is 20 px above the bottom of the note layer. The flag's colour
        // is sampled 2 px above it, at the note's x.
        int noteTop = graph.findViewById(R.id.graph_note).getHeight() - 20;
        assertEquals(graph.getColor(R.color.note_indicator_text), colourAt(graph, screen(graph), at(graph, note.time, 0)[0], noteTop - 2));

        tapAt(graph, at(graph, note.time, 66500), 1);
        NoteSummaryView popup = shownPopup(graph);
        assertEquals("66.5", text(popup, R.id.weight_text));
        assertEquals("+0.2kg", text(popup, R.id.prev_diff_text));   // from 66.3 kg an hour before
        assertEquals("+0.4kg", text(popup, R.id.ref_diff_text));    // from the latest, 66.1 kg
        // 66.5 / 2.89 = 23.01, shown as 23.0.
        assertEquals("23.0", text(popup, R.id.bmi_text));
        assertEquals("22.5%", text(popup, R.id.body_fat_text));
        assertEquals("dinner out", text(graph.getWindow().getDecorView(), R.id.notetext));
        // The bubble's button starts the note screen for the selected plot's time.
        graph.findViewById(R.id.time_select).performClick();   // the note bubble's button
        Intent open = shadowOf(graph).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(note.time, open.getLongExtra("CURRENT_PLOT_TIME", 0));
        tapAt(graph, at(graph, evening(4), 66400), 1);   // no body fat there
        assertEquals(View.GONE, shownPopup(graph).findViewById(R.id.body_fat_text).getVisibility());

        float[] below = at(graph, note.time, 66500);
        // Same x as the plot, but 2 px above the layer's bottom, where no plot lies, so the tap
        // clears the popup.
        below[1] = graph.findViewById(R.id.graph_line).getHeight() - 2;
        tapAt(graph, below, 1);   // empty space, far below the plots
        assertNull(shownPopup(graph));

        tap(graph, "31");
        // The first double tap only leaves fit-to-window. The second zooms from 31 to 7 days
        // centred within two days of the tapped time. The third zooms to 1 day with the point
        // centred to within a twentieth of the width.
        tapAt(graph, at(graph, evening(10), 69000), 2);   // first leaves fit-to-window
        assertFalse(view.getTraits().fitToWindow);
        tapAt(graph, at(graph, evening(10), 69000), 2);
        assertEquals(7, view.getNumDaysPerScreen());
        long centre = (view.getTraits().startTime + view.getTraits().endTime) / 2;
        assertTrue(Math.abs(centre - evening(10)) < 2 * DAY);
        tapAt(graph, at(graph, evening(10), 69000), 2);   // one day: the point half a screen in
        assertEquals(1, view.getNumDaysPerScreen());
        View scroll = graph.findViewById(R.id.graph_scroll);
        // x minus the scroll offset is the point's position in the visible viewport.
        assertEquals(scroll.getWidth() / 2f, at(graph, evening(10), 69000)[0] - scroll.getScrollX(), scroll.getWidth() / 20f);

        // Dragging past the left edge and letting go loads the window before.
        tap(graph, "7");
        long start = view.getTraits().startTime;
        // Scrolls to the left edge first so the drag pulls past it. The drag moves from 20 to 300
        // px in 20 px steps, 10 ms apart, then lets go.
        scroll.scrollTo(0, 0);
        long t = SystemClock.uptimeMillis();
        float y = scroll.getHeight() / 2f;
        touch(scroll, t, t, MotionEvent.ACTION_DOWN, new float[]{20, y});
        for (int x = 40; x <= 300; x += 20) {
            touch(scroll, t, t += 10, MotionEvent.ACTION_MOVE, new float[]{x, y});
        }
        touch(scroll, t, t + 10, MotionEvent.ACTION_UP, new float[]{300, y});
        idle();
        assertTrue(view.getTraits().startTime < start);
    }

    @Test
    public void longPressEditsThePlotInTheInputScreenAndDeletesItAfterAsking() throws Exception {
        // With body fat on, the input screen may need a second back press to finish. That press
        // keeps the 24.0 % already stored.
        settings.setBodyFatOn(true);
        stored(10);
        long time = evening(1);   // the newest
        // Makes the newest plot 69.8 kg with body fat so the long press has both to edit and
        // delete.
        store.updateMeasurement(69800, 24000, time);
        store.save(context);
        Note note = new Note();
        note.time = time;
        note.text = "gym";
        NoteStore.getInstance(context).addNote(note);
        NoteStore.getInstance(context).save(context);
        ActivityController<GraphActivity> controller = graphButton();
        GraphActivity graph = controller.get();

        longPressAt(graph, at(graph, time, 69800));
        assertEquals(graph.getString(R.string.info_done), message(graph));
        shownPopup(graph).findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(graph).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(time, edit.getLongExtra("EDIT_TIME", 0));

        InputActivity input = Robolectric.buildActivity(InputActivity.class, edit).setup().get();
        tap(input, "6", "8");
        input.findViewById(R.id.button_back_lcd).performClick();
        if (!input.isFinishing()) {
            input.findViewById(R.id.button_back_lcd).performClick();   // body fat is on: keeps its value
        }
        // Hands the input screen's result code and intent back to the graph as the result of the
        // edit intent.
        returnFrom(controller, edit, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertFalse(graph.isFinishing());
        assertEquals(68000, graphView(graph).getCurrentPlot().value);
        assertEquals(time, graphView(graph).getCurrentPlot().timestamp);
        assertTrue(message(graph).startsWith("Entry for ") && message(graph).endsWith(" saved."));

        longPressAt(graph, at(graph, time, 68000));
        shownPopup(graph).findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the deletion. pass lets the delayed work behind the "deleted" message run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(1000);
        assertTrue(message(graph).endsWith(" deleted."));
        // The latest is now two evenings back: 70000 - 8 * 100 = 69.2 kg, so 9.2 kg remain to the
        // 60 kg goal.
        assertEquals("Goal 60kg (9.2kg to go)", text(graph.getWindow().getDecorView(), R.id.target_text));

        // Builds the stores again from the files, so the assertions check what was written, not
        // memory. Weight, body fat and note at that time are all gone, leaving 9 of 10 weights.
        AppTestState.reset();   // as the next start of the app reads its files
        MeasurementStore reread = MeasurementStore.getInstance(context);
        reread.ensureLoaded(context);
        assertNull(reread.findWeightExact(time));
        assertNull(reread.findBodyFatExact(time));
        assertEquals(9, reread.weightCount());
        assertTrue(NoteStore.getInstance(context).getOrCreateNote(time).isEmpty());
    }

    @Test
    public void bubblesAfterANewEntryLeadToTheRatingTipAndItsDialogAndTheFaceOpensHelp() {
        long now = System.currentTimeMillis();
        for (int d = 12; 1 <= d; d--) {   // a weight on each of the last 12 days
            // Twelve days of 70 kg, so saving 69 kg gives the "Down 1kg" bubble.
            store.addPair(70000, 0, now - d * DAY);
        }
        store.save(context);
        GraphActivity graph = saveAndOpenGraph("6", "9").get();
        assertTrue(message(graph).endsWith(" saved."));

        pass(3500);
        assertEquals("Down 1kg since the last entry!", message(graph));
        // Waits up to 20 more seconds, one at a time, until the rating tip shows.
        for (int i = 0; i < 20 && !graph.getString(R.string.tip_rating).equals(message(graph)); i++) {
            pass(1000);
        }
        assertEquals(graph.getString(R.string.tip_rating), message(graph));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(graph.getString(R.string.rate_title), shadowOf(dialog).getTitle());

        graph.findViewById(R.id.faceButton).performClick();
        Intent help = shadowOf(graph).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The face button opens help in mode 2.
        assertEquals(2, help.getIntExtra("HELP_MODE", 0));
    }

    @Test
    public void reminderHintOpensSettingsWithoutClosingTheGraph() {
        stored(2);
        // Saving after two earlier weights brings up the reminder hint. Its negative button opens
        // settings, and stopping the graph afterwards must not finish it.
        ActivityController<GraphActivity> controller = saveAndOpenGraph("6", "5");
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.title_cat_day), shadowOf(hint).getTitle());
        hint.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent config = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void noteShareAndAdButtonsOpenTheirScreensAndResultsAreHandled() {
        // System properties stand for the remote config values and are cleared in
        // clearRemoteConfig.
        System.setProperty("remote_config.should_show_ad_content", "true");
        System.setProperty("remote_config.ad_content_url", "https://news.example/");
        System.setProperty("remote_config.ad_gift_url", "https://gift.example/");
        stored(5);
        ActivityController<GraphActivity> controller = graphButton();
        GraphActivity graph = controller.get();

        tap(graph, graph.getString(R.string.graph_note));
        Intent note = shadowOf(graph).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(store.getLatest().timestamp, note.getLongExtra("CURRENT_PLOT_TIME", 0));
        // Result code 233 from the note screen makes the graph start the share screen.
        returnFrom(controller, note, 233, null);   // the note screen asks to share
        assertEquals(ShareActivity.class.getName(), shadowOf(graph).getNextStartedActivity().getComponent().getClassName());

        View ads = graph.findViewById(R.id.ad_content_button);
        // This button opens the ad content screen with the gift URL.
        View gift = graph.findViewById(R.id.range_min_button2);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(View.VISIBLE, gift.getVisibility());
        gift.performClick();
        Intent adContent = shadowOf(graph).getNextStartedActivity();
        assertEquals(AdContentActivity.class.getName(), adContent.getComponent().getClassName());
        assertEquals("https://gift.example/", adContent.getStringExtra("AD_CONTENT_URL"));

        tap(graph, graph.getString(R.string.graph_share));
        Intent share = shadowOf(graph).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // Result code 44 from the share screen makes the graph finish.
        returnFrom(controller, share, 44, null);   // the share screen closes the app
        assertTrue(graph.isFinishing());
    }
}
