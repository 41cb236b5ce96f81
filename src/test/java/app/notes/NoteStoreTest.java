/*
 * Exercises NoteStore against the app's files under Robolectric. It covers ordering, replacement
 * and dropping of notes across a save and a reload, migration of an older serialized note file,
 * lookup of notes next to stored weight times, and the merging of period days into ranges. Every
 * test starts from cleared singletons and loads the measurement store before the note store is
 * used. A reset in the middle stands for a restart, so the second read comes from disk.
 */
package app.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.measure.MeasurementStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.note.Note;
import jp.belrovan.simpleweight.note.NoteRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteStoreTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        MeasurementStore.getInstance(context).ensureLoaded(context);
    }

    /**
     * Builds a note with only time and text set; other fields keep their defaults.
     */
    private static Note note(long time, String text) {
        Note note = new Note();
        note.time = time;
        note.text = text;
        return note;
    }

    @Test
    public void notesKeepTimeOrderAndSurviveSaveAndReload() throws Exception {
        NoteStore store = NoteStore.getInstance(context);
        store.addNote(note(30, "c"));
        store.addNote(note(10, "a"));
        Note edited = note(20, "b");
        store.addNote(edited);
        store.addNote(note(40, "  "));
        // This has the same time as the note "a", and after the reload only "a2" is at time 10, so
        // a note at an existing time replaces it.
        store.addNote(note(10, "a2"));
        Note flagged = note(50, null);
        flagged.partyOn = true;
        flagged.dietValue = 4;
        // This note has no text but has flags set, so it is kept, while the one at 40 with only
        // spaces is dropped.
        store.addNote(flagged);
        // The screen edits the stored note itself; emptied, it must go.
        edited.text = "";
        store.addNote(edited);
        store.save(context);

        AppTestState.reset();
        MeasurementStore.getInstance(context).ensureLoaded(context);
        ArrayList<Note> loaded = NoteStore.getInstance(context).getNotes();
        // Of the six times, 20 was emptied and 40 was blank, leaving 10, 30 and 50 in ascending
        // order.
        assertEquals(3, loaded.size());
        assertEquals(Arrays.asList(10L, 30L, 50L), Arrays.asList(loaded.get(0).time, loaded.get(1).time, loaded.get(2).time));
        assertEquals("a2", loaded.get(0).text);
        assertTrue(loaded.get(2).partyOn);
        assertEquals(4, loaded.get(2).dietValue);
    }

    @Test
    public void legacyNoteFileIsMigrated() throws Exception {
        NoteRecord record = new NoteRecord();
        record.createdAt = 1000;
        record.dietValue = 2;
        record.periodOn = true;
        record.text = "old";
        File legacy = new File(context.getFilesDir(), "notes_a.dat");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(legacy))) {
            // The older format is a serialized ArrayList of NoteRecord written straight to the
            // files directory.
            out.writeObject(new ArrayList<>(Arrays.asList(record)));
        }

        // The first getInstance reads the old file and maps createdAt to time. Afterwards the old
        // file is gone, a backup sits in the cache directory and the new note file exists.
        Note migrated = NoteStore.getInstance(context).getLatestNote();
        assertEquals(1000, migrated.time);
        assertEquals(2, migrated.dietValue);
        assertTrue(migrated.periodOn);
        assertEquals("old", migrated.text);
        assertFalse(legacy.exists());
        assertTrue(new File(context.getCacheDir(), "notes_a_backup.dat").exists());
        assertTrue(new File(context.getFilesDir(), "note2_a.dat").exists());
    }

    @Test
    public void newerFindsNewerWeightAndOlderFindsOlder() {
        MeasurementStore weights = MeasurementStore.getInstance(context);
        // Weights are stored at times 1000, 2000 and 3000; only time 3000 also has a stored note.
        weights.addPair(70000, 0, 1000);
        weights.addPair(69000, 0, 2000);
        weights.addPair(68000, 0, 3000);
        NoteStore store = NoteStore.getInstance(context);
        Note stored = note(3000, "x");
        store.addNote(stored);

        // The stored note object itself is returned, not an equal one.
        assertSame(stored, store.findNewerNote(2000));
        Note older = store.findOlderNote(2000);
        assertEquals(1000, older.time);
        // No note was stored at 1000, so the result is a note for that weight time with no text.
        assertNull(older.text);
        assertNull(store.findNewerNote(3000));
        assertNull(store.findOlderNote(1000));
    }

    @Test
    public void periodRangesCloseAfterGapsAndAtTheEnd() {
        Calendar day = new GregorianCalendar(2024, Calendar.JANUARY, 10, 12, 0);
        long[] noon = new long[15];
        long[] start = new long[15];
        for (int i = 0; i < noon.length; i++) {
            noon[i] = day.getTimeInMillis();
            // Each day is counted from start[i]; start[i] + 86399999 is its last millisecond, one
            // day less 1 ms.
            start[i] = noon[i] - 9 * 3600000L;
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        NoteStore store = NoteStore.getInstance(context);
        int[] onDays = {0, 4, 11};
        for (int d : onDays) {
            Note on = note(noon[d], null);
            on.periodOn = true;
            store.addNote(on);
        }
        // An off note at day 1 leaves the range from day 0 open through day 4. The one at day 14
        // ends the range begun at day 11 at the end of day 11.
        store.addNote(note(noon[1], "off, still open"));
        store.addNote(note(noon[14], "off, closes"));

        ArrayList<Long> expected = new ArrayList<>(Arrays.asList(start[0], start[4] + 86399999L,
                start[11], start[11] + 86399999L));
        assertEquals(expected, store.computePeriodRanges(0, Long.MAX_VALUE));
        // Ending the query before the closing note at day 14 still gives the same ranges.
        assertEquals(expected, store.computePeriodRanges(0, noon[13]));
        // A window from day 2 to day 10 yields only day 4, as a one-day range.
        assertEquals(new ArrayList<>(Arrays.asList(start[4], start[4] + 86399999L)),
                store.computePeriodRanges(noon[2], noon[10]));
    }
}
