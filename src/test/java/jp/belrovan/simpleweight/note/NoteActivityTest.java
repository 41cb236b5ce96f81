/*
 * Drives the note screen under Robolectric in three ways: opened from the graph's note button,
 * opened directly at a chosen weight time and paged, and left through the share button. Each test
 * starts from AppTestState.reset() plus the same three stored weights, so the settings and store
 * singletons begin alike. Results travel back by hand: the test reads the note activity's result
 * intent, feeds it to the graph with receiveResult, and then checks what the graph or NoteStore
 * holds.
 */
package jp.belrovan.simpleweight.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import app.measure.MeasurementStore;
import app.notes.NoteStore;
import app.settings.AppSettings;

import java.io.File;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.graph.GraphActivity;
import jp.belrovan.simpleweight.graph.GraphView;
import jp.belrovan.simpleweight.share.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {

    /**
     * One hour in milliseconds, used to set the weights 50, 26 and 2 hours back, so each lies at a
     * distinct earlier moment and t3 is the latest.
     */
    private static final long HOUR = 3600000L;

    private Context context;
    /**
     * Times of the three stored weights, oldest first; result extras and saved notes are compared
     * with them exactly.
     */
    private long t1;
    private long t2;
    private long t3;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(context);
        settings.setConfigReady(true);
        // Height 1700 yields the BMI asserted later: 69.5 / (1.70 × 1.70) = 24.05.
        settings.setUserHeight(1700);
        // The first test relies on this setting when it asserts that periodB is visible.
        settings.setWomenNoteOn(true);
        settings.setBodyFatOn(true);
        long now = System.currentTimeMillis();
        t1 = now - 50 * HOUR;
        t2 = now - 26 * HOUR;
        t3 = now - 2 * HOUR;
        MeasurementStore store = MeasurementStore.getInstance(context);
        store.ensureLoaded(context);
        // Each pair is weight, then body fat: 70000 appears elsewhere as 70.0kg and 25000 as 25%,
        // while 0 is shown as no fat reading.
        store.addPair(70000, 0, t1);
        store.addPair(69500, 25000, t2);
        store.addPair(69000, 0, t3);
    }

    /** Opens the note screen from the graph's note button, for the graph's latest weight. */
    private ActivityController<NoteActivity> openFromGraph(GraphActivity graph) {
        // The clicked view is passed as null; the graph opens the note for its latest weight, t3,
        // as LAST_OPENED_NOTE_TIME later confirms.
        graph.noteButtonPressed(null);
        Intent open = shadowOf(graph).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric doesn't launch started activities itself, so the captured intent is replayed
        // into a controller that setup() brings to resumed.
        return Robolectric.buildActivity(NoteActivity.class, open).setup();
    }

    /**
     * Two NoteViews exist for paging; whichever has no horizontal shift is taken as the page on
     * screen, so the helper follows each page change.
     */
    private static NoteView shown(Activity note) {
        NoteView first = note.findViewById(R.id.firstNoteView);
        NoteView second = note.findViewById(R.id.secondNoteView);
        return first.getTranslationX() == 0 ? first : second;
    }

    /**
     * Sends only ACTION_DOWN at the bar's vertical centre, with no matching up event; the rating
     * bars are expected to choose on the down alone.
     */
    private static void touch(View bar, float x) {
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(down);
    }

    @Test
    public void writeNoteSavesItAndGraphShowsIt() {
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        ActivityController<NoteActivity> controller = openFromGraph(graph);
        NoteActivity activity = controller.get();
        NoteView view = shown(activity);

        View dietBar = view.findViewById(R.id.dietIV);
        int star = view.findViewById(R.id.diet1IV).getWidth();
        // Taps are measured in star widths from the bar's right end, so any space left of the
        // stars doesn't matter: 2.5 widths in is the middle of the third of five stars.
        touch(dietBar, dietBar.getWidth() - 2.5f * star);
        assertTrue(view.findViewById(R.id.diet3IV).isSelected());
        assertFalse(view.findViewById(R.id.diet4IV).isSelected());
        View exerciseBar = view.findViewById(R.id.exerciseIV);
        // Half a star in from the end is the middle of the fifth star, matching exerciseValue 5
        // asserted after saving.
        touch(exerciseBar, exerciseBar.getWidth() - 0.5f * star);
        assertEquals(View.VISIBLE, view.findViewById(R.id.periodB).getVisibility());
        view.findViewById(R.id.periodB).performClick();
        view.findViewById(R.id.partyB).performClick();
        ((TextView) view.findViewById(R.id.memoTV)).setText("  walked home \n");
        // The done button stays fully transparent while the memo hasn't had focus.
        assertEquals(0f, view.findViewById(R.id.doneB).getAlpha(), 0f);
        // Leaving the memo expands the panels back to their laid-out heights.
        View middle = view.findViewById(R.id.mainWrapperV);
        int height = middle.getHeight();
        view.findViewById(R.id.memoTV).requestFocus();
        view.findViewById(R.id.doneB).performClick();
        Animation expand = middle.getAnimation();
        // The first sample fixes the animation's start at time 0, so the next one at half the
        // duration is the midpoint, where the height must be half the laid-out one within 1 px.
        expand.getTransformation(0, new Transformation());
        expand.getTransformation(expand.getDuration() / 2, new Transformation());
        assertEquals(height / 2f, middle.getLayoutParams().height, 1f);

        // The OK button is reached without an id, as the first child of the row that holds the
        // date text.
        View ok = ((ViewGroup) activity.findViewById(R.id.textNoteDate).getParent()).getChildAt(0);
        ok.performClick();
        // The result and the saved file are checked only after pause and stop, so any save made on
        // leaving has already run.
        controller.pause().stop();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(t3, result.getLongExtra("LAST_OPENED_NOTE_TIME", 0));
        assertTrue(new File(context.getFilesDir(), "note2_a.dat").exists());

        // The result intent is handed to the graph by hand; it carries LAST_OPENED_NOTE_TIME set
        // to t3.
        shadowOf(graph).receiveResult(new Intent(context, NoteActivity.class), Activity.RESULT_OK, result);
        GraphView graphView = graph.findViewById(R.id.graph_view);
        // Only the t3 note has been written, so it is first in the graph's list.
        Note saved = graphView.getTraits().notes.get(0);
        assertEquals(t3, saved.time);
        assertEquals(3, saved.dietValue);
        assertEquals(5, saved.exerciseValue);
        // Excretion was never touched and must still be off.
        assertTrue(saved.periodOn && saved.partyOn && !saved.excretionOn);
        assertEquals("walked home", saved.text);
        assertEquals(20, graphView.getTraits().noteMargin);   // the note area for the party flag

        controller = openFromGraph(graph);
        ((TextView) shown(controller.get()).findViewById(R.id.memoTV)).setText("Long run 10 km");
        // Leaving with back instead of OK still keeps the edited memo, as the store read after
        // stop shows.
        controller.get().onBackPressed();
        controller.pause().stop();
        assertEquals("Long run 10 km", NoteStore.getInstance(context).getOrCreateNote(t3).text);
    }

    @Test
    public void pagingSavesAndShowsNewerAndOlderNotes() {
        // Opens the screen directly at the middle weight, without going through the graph.
        Intent open = new Intent(context, NoteActivity.class).putExtra("CURRENT_PLOT_TIME", t2);
        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        ((TextView) shown(activity).findViewById(R.id.memoTV)).setText("middle");

        // Next pages to t3; idling the main looper lets posted paging work finish before the shown
        // page is read.
        activity.findViewById(R.id.nextNoteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Paging away saved the middle memo, and the new page starts blank because t3 has no note
        // yet.
        assertEquals("middle", NoteStore.getInstance(context).getOrCreateNote(t2).text);
        assertEquals("", ((TextView) shown(activity).findViewById(R.id.memoTV)).getText().toString());
        // t3 is the newest weight, so there is no next page.
        assertFalse(activity.findViewById(R.id.nextNoteButton).isEnabled());
        // Preview of the newest weight: change from the previous one, and none from itself.
        TextView fromPrev = activity.findViewById(R.id.change_from_prev);
        // 69000 − 69500 = −500 g, shown as -0.5kg.
        assertTrue(fromPrev.getText().toString().startsWith("-0.5kg"));

        activity.findViewById(R.id.prevNoteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("middle", ((TextView) shown(activity).findViewById(R.id.memoTV)).getText().toString());
        assertEquals("25%", ((TextView) activity.findViewById(R.id.fat)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.change_from_start)).getText().toString().startsWith("+0.5kg"));
        // 69.5 / 1.7² = 24.048, shown rounded to 24.05.
        assertEquals("24.05", ((TextView) activity.findViewById(R.id.bmi)).getText().toString());

        // The second press comes at t1, the oldest weight; the result time shows the page is still
        // t1.
        activity.findViewById(R.id.prevNoteButton).performClick();
        activity.findViewById(R.id.prevNoteButton).performClick();
        activity.okButtonPressed(null);
        assertEquals(t1, shadowOf(activity).getResultIntent().getLongExtra("LAST_OPENED_NOTE_TIME", 0));
        // No note exists for any time older than t1.
        assertNull(NoteStore.getInstance(context).findOlderNote(t1));

        NoteView view = shown(activity);
        view.setNote(null);   // no note: a flag still toggles
        view.findViewById(R.id.partyB).performClick();
        assertTrue(view.findViewById(R.id.partyB).isSelected());
    }

    @Test
    public void shareFromNoteSavesAndGraphOpensShare() {
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        ActivityController<NoteActivity> controller = openFromGraph(graph);
        NoteActivity activity = controller.get();
        ((TextView) shown(activity).findViewById(R.id.memoTV)).setText("light day");

        // Sharing saves the memo and leaves with result code 233, which the graph answers by
        // starting ShareActivity.
        activity.findViewById(R.id.shareButton).performClick();
        controller.pause().stop();
        assertEquals(233, shadowOf(activity).getResultCode());
        // The latest note is the t3 note just written.
        assertEquals("light day", NoteStore.getInstance(context).getLatestNote().text);

        shadowOf(graph).receiveResult(new Intent(context, NoteActivity.class), 233, shadowOf(activity).getResultIntent());
        Intent share = shadowOf(graph).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
    }
}
