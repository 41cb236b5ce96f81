/*
 * Unit-tests ShareTextBuilder, which turns stored weights, settings and notes into the pieces of a
 * share message. Each getter takes a boolean choosing between two wordings, usually a longer
 * sentence for true, and several return null when there is nothing to report. Weights are placed
 * at local times built by noon(), so day boundaries and clock text are predictable. A new builder
 * is made after each change to the stores.
 */
package jp.belrovan.simpleweight.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.notes.NoteStore;
import app.settings.AppSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.note.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTextBuilderTest {

    private static final long MINUTE = 60000L;

    private Context context;
    private AppSettings settings;
    private MeasurementStore weights;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(context);
        // Height 1700 gives 70 / (1.7 × 1.7) = 24.22, shown as BMI 24.2.
        settings.setUserHeight(1700);
        weights = MeasurementStore.getInstance(context);
        weights.ensureLoaded(context);
    }

    /** Local noon of 10 January 2024 plus the given days. */
    private static long noon(int days) {
        Calendar day = new GregorianCalendar(2024, Calendar.JANUARY, 10, 12, 0);
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.getTimeInMillis();
    }

    private ShareTextBuilder build() {
        return new ShareTextBuilder(context);
    }

    @Test
    public void noWeightAndSingleWeightTexts() {
        ShareTextBuilder empty = build();
        // With no weights the builder returns null rather than empty strings.
        assertNull(empty.getDiffText(true));
        assertNull(empty.getWeightText(false));
        assertNull(empty.getStreakText(true));

        weights.addPair(70000, 0, noon(0));
        // Target 65000 against 70000 leaves 5kg.
        settings.setUserTargetWeight(65000);
        ShareTextBuilder one = build();
        assertEquals("First entry. ", one.getDiffText(false));
        assertEquals("This is my first entry. ", one.getDiffText(true));
        assertEquals("Now 70.0kg. ", one.getWeightText(false));
        // A fat value of 0 is shown as a dash.
        assertEquals("Fat -. ", one.getBodyFatText(false));
        assertEquals("BMI 24.2. ", one.getBmiText(false));
        assertEquals("Back at it. ", one.getStreakText(false));
        assertEquals("5kg left to my goal. ", one.getTargetText(true));
        // With one weight and no note, both the interval and note texts are null.
        assertNull(one.getIntervalText(true));
        assertNull(one.getNoteText(false));

        settings.setUserTargetWeight(70000);
        assertEquals("Goal reached! ", build().getTargetText(false));
    }

    @Test
    public void diffTextSaysWhenThePreviousWeightWas() {
        weights.addPair(70000, 0, noon(-5));
        // Four hours before yesterday's noon is 8:00 AM, which the long form names as Yesterday.
        weights.addPair(70000, 0, noon(-1) - 4 * 60 * MINUTE);
        weights.addPair(70250, 0, noon(0));
        assertEquals("Up 0.25kg from Yesterday 8:00 AM. ", build().getDiffText(true));
        // Removing it makes the weight from five days back the previous one, named by its date
        // instead.
        weights.removeWeight(noon(-1) - 4 * 60 * MINUTE);
        assertEquals("+0.25kg vs 1/5. ", build().getDiffText(false));

        long now = System.currentTimeMillis();
        // 90 minutes gives "An hour ago", so part hours are dropped.
        assertEquals("An hour ago", DateUtils.formatTimeAgo(
                new Date(now - 90 * MINUTE), null, context.getResources()));
    }

    @Test
    public void sameDayWeightsGiveChangeAndTimeSinceLast() {
        // Starting at 8:00 keeps every reading, the last about 3 h 35 m later, on the same day.
        long start = noon(0) - 4 * 60 * MINUTE;
        weights.addPair(70000, 0, start);
        weights.addPair(70250, 0, start + 90 * MINUTE);
        ShareTextBuilder b = build();
        assertTrue(b.getDiffText(false).startsWith("+0.25kg vs "));
        assertTrue(b.getDiffText(true).startsWith("Up 0.25kg from "));
        // The 90-minute gap reads as 1 hr; only whole hours count.
        assertEquals("1 hr since last. ", b.getStreakText(false));

        weights.addPair(70250, 0, start + 210 * MINUTE);
        b = build();
        // 70250 again gives ±0, and the 120-minute gap reads as 2 hrs.
        assertTrue(b.getDiffText(false).startsWith("±0 vs "));
        assertEquals("Weighed again after 2 hrs. ", b.getStreakText(true));

        weights.addPair(69950, 0, start + 215 * MINUTE);
        b = build();
        // 70250 − 69950 = 300 g, shown as 0.3kg.
        assertTrue(b.getDiffText(true).startsWith("Down 0.3kg from "));
        assertEquals("5 mins since last. ", b.getStreakText(false));

        weights.addPair(69950, 0, start + 215 * MINUTE + 30000);
        // A 30-second gap still reads as 1 min.
        assertEquals("1 min since last. ", build().getStreakText(false));
    }

    @Test
    public void streakIntervalBodyFatAndNoteOverDays() {
        settings.setBodyFatOn(true);
        weights.addPair(68000, 0, noon(0));
        weights.addPair(69000, 0, noon(1));
        weights.addPair(69600, 0, noon(2));
        // Four readings at consecutive noons make a 4-day streak; only the last has fat, and 25500
        // is shown as 25.5%.
        weights.addPair(69000, 25500, noon(3));
        Note note = new Note();
        note.time = noon(3);
        note.text = " ate\nout ";
        NoteStore.getInstance(context).addNote(note);

        ShareTextBuilder b = build();
        assertEquals("4-day streak. ", b.getStreakText(false));
        assertEquals("Weighed in 4 days in a row. ", b.getStreakText(true));
        // Without a reference date the text says +1kg, which matches 69000 now against the first
        // reading, 68000.
        assertTrue(b.getIntervalText(false).startsWith("+1kg since "));
        assertTrue(b.getIntervalText(true).startsWith("Up 1kg since "));
        assertEquals("Fat 25.5%. ", b.getBodyFatText(false));
        // The spaces and newline are dropped, and the short form puts "/ " in front.
        assertEquals("/ ateout", b.getNoteText(false));
        assertEquals("ateout", b.getNoteText(true));

        // The reference day also weighs 69000, equal to the latest reading, hence "Same".
        settings.setReferenceDate(noon(1));
        b = build();
        assertTrue(b.getIntervalText(false).startsWith("Same as at goal start ("));
        assertTrue(b.getIntervalText(true).startsWith("Same weight as on "));

        // noon(7) comes four days after noon(3), which ends the streak; 68500 against the
        // reference 69000 is −0.5kg.
        weights.addPair(68500, 0, noon(7));
        b = build();
        assertEquals("First in 4 days. ", b.getStreakText(false));
        assertEquals("Weighed again after 4 days. ", b.getStreakText(true));
        assertTrue(b.getIntervalText(false).startsWith("-0.5kg since goal start ("));
    }
}
