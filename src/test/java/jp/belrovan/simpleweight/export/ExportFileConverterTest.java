/*
 * Checks that the CSV converter's import stores what it should. Each test resets the shared app
 * state and passes either CSV text or a freshly exported file to importCsv. It then reads back the
 * binary weight and body fat files, each a run of long-time and int-value records, plus the
 * serialized note list. The tests cover export-then-import in both units, header checks, every
 * accepted date form, and the rules that drop bad rows while keeping notes-only rows.
 */
package jp.belrovan.simpleweight.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.measure.MeasurementStore;
import app.notes.NoteStore;
import app.settings.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.export.ExportFileConverter.ImportResult;
import jp.belrovan.simpleweight.note.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportFileConverterTest {
    /**
     * Nine columns in the order import reads them. The bracketed unit in the weight column is what
     * import checks: with it removed, import answers InvalidWeightUnit.
     */
    private static final String HEADER = "Date [UTC],Weight [kg],Body fat,Diet,Exercise,Comment,Event-1,Event-2,Event-3\n";

    private Application app;
    private ExportFileConverter converter;

    @Before
    public void setUp() throws Exception {
        // Runs before the application, stores and converter are fetched, so each test builds them
        // on the state this reset leaves.
        AppTestState.reset();
        app = RuntimeEnvironment.getApplication();
        converter = new ExportFileConverter(app);
    }

    private static long utc(int y, int mo, int d, int h, int mi, int s) {
        // Reads the fields as a UTC wall time and scales seconds to milliseconds. For example,
        // utc(2020, 1, 2, 8, 0, 0) is 1577836800 plus 86400 plus 28800 seconds, which gives
        // 1577952000000.
        return LocalDateTime.of(y, mo, d, h, mi, s).toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    private ImportResult importText(String csv) {
        return converter.importCsv(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Turns a data file into "time=value" strings so whole files compare with one assertEquals.
     * Each record is 12 bytes: a long followed by an int.
     */
    private static List<String> records(File file) throws IOException {
        List<String> out = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            while (in.available() > 0) out.add(in.readLong() + "=" + in.readInt());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Note> notes() throws Exception {
        // The note file holds a single serialized ArrayList<Note>, which is read in one call.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(converter.getNoteFile()))) {
            return (ArrayList<Note>) in.readObject();
        }
    }

    private static Note note(long time, String text, int diet, int exercise, boolean period) {
        Note n = new Note();
        n.time = time;
        n.text = text;
        n.dietValue = diet;
        n.exerciseValue = exercise;
        n.periodOn = period;
        return n;
    }

    @Test
    public void exportThenImportRoundTripsInKgAndLb() throws Exception {
        // Three times exactly one day (86400000 ms) apart.
        long t1 = 1700000000000L, t2 = 1700086400000L, t3 = 1700172800000L;
        MeasurementStore store = MeasurementStore.getInstance(app);
        store.ensureLoaded(app);
        // Values are in thousandths, so 64800 is 64.8 kg and 20500 is 20.5 % body fat.
        store.addPair(64800, 20500, t1);
        store.addPair(62500, 21500, t2);
        // A body fat of 0 counts as none, which is why t3 is absent from the expected body fat
        // records.
        store.addPair(40020, 0, t3);
        // Body fat left without its weight (a delete saved while body fat recording was off).
        for (long orphan : new long[]{t1 + 1000, t3 + 1000}) {
            store.addPair(63000, 22000, orphan);
            store.removeWeight(orphan);
        }
        NoteStore noteStore = NoteStore.getInstance(app);
        noteStore.addNote(note(t1, "ramen, \"extra\"\nnoodles", 3, 0, false));
        // A note with no weight at its time is not exported, and must not hide the next ones.
        noteStore.addNote(note(t1 + 60000, "between", 0, 2, false));
        noteStore.addNote(note(t2, null, 0, 4, true));
        noteStore.addNote(note(t3, "last", 0, 0, false));

        // Runs the full export and import once per unit. The lb pass must give back the same
        // thousandths, so converting out and back may not shift 64800 by even one unit. The second
        // pass also yields exactly three weight records, not six.
        for (String unit : new String[]{"kg", "lb"}) {
            AppSettings.getInstance(app).setWeightUnit(unit);
            File csv = converter.exportCsv(app.getResources());
            assertEquals(unit, ImportResult.Success, converter.importCsv(new FileInputStream(csv)));
            assertEquals(unit, Arrays.asList(t1 + "=64800", t2 + "=62500", t3 + "=40020"), records(converter.getDataFile()));
            assertEquals(unit, Arrays.asList(t1 + "=20500", t2 + "=21500"), records(converter.getBodyFatFile()));
            ArrayList<Note> notes = notes();
            // Three notes, because "between" had no weight at its time and was dropped, yet the
            // notes after it survived.
            assertEquals(unit, 3, notes.size());
            assertEquals("ramen, \"extra\"\nnoodles", notes.get(0).text);
            assertEquals(3, notes.get(0).dietValue);
            assertEquals(t2, notes.get(1).time);
            assertEquals(4, notes.get(1).exerciseValue);
            assertTrue(notes.get(1).periodOn);
            assertEquals("last", notes.get(2).text);
        }
    }

    @Test
    public void importChecksTheHeader() {
        // Empty input fails as UnexpectedError rather than as a bad header.
        assertEquals(ImportResult.UnexpectedError, importText(""));
        assertEquals(ImportResult.InvalidFileFormat, importText("Date [UTC],Weight [kg]\n2020/1/2,60.0\n"));
        assertEquals(ImportResult.InvalidWeightUnit, importText(HEADER.replace(" [kg]", "") + "2020/1/2,60.0\n"));
        // A valid header whose only row has "-" for weight, just a note, counts as no data.
        assertEquals(ImportResult.NoDataReceived, importText(HEADER + "2020/1/2,-,,3,,\"note only\",,,\n"));
    }

    @Test
    public void importAcceptsEachDateForm() throws Exception {
        String csv = HEADER
                + "2020/1/2 15:04:05,60.0\n"
                + "2020/1/3,60.0\n"
                + "2020\u5e741\u67084\u65e5 PM3:04:05,60.0\n"
                + "2020\u5e741\u67085\u65e5,60.0\n"
                + "1/6/2020 15:04:05,60.0\n"
                + "1/7/2020,60.0\n"
                + "2020-1-8 \u4e0b\u53483:04:05,60.0\n"
                + "2020-1-9,60.0\n"
                + "2020. 1. 10 \uc624\ud6c4 3:04:05,60.0\n"
                + "2020. 1. 11,60.0\n"
                + "2020\u5e741\u670812\u65e5 \u4e0b\u53483:04:05,60.0\n";
        assertEquals(ImportResult.Success, importText(csv));
        List<String> expected = new ArrayList<>();
        for (int day = 2; day <= 12; day++) {
            // Even days carry 15:04:05, whether written in 24-hour form or with a marker before
            // 3:04:05. Odd days give only a date and land at midnight UTC. For example, day 4
            // expects 15:04:05 and day 5 expects 00:00:00.
            expected.add(utc(2020, 1, day, day % 2 == 0 ? 15 : 0, day % 2 == 0 ? 4 : 0, day % 2 == 0 ? 5 : 0) + "=60000");
        }
        assertEquals(expected, records(converter.getDataFile()));
    }

    @Test
    public void importSkipsBadRowsAndKeepsNotesOnlyRowsAndQuotedComments() throws Exception {
        // Kept rows: Jan 2 (weight and body fat), Jan 4 (notes only, "-" weight), Jan 6. Dropped
        // rows: Jan 1 (earlier than the row before it), 5.00 and 350.00 (outside the weight
        // range), and year 2999 (in the future).
        String csv = HEADER
                + "2020/1/2 8:00:00,60.00,20.50,,,\"\",,,\n"
                + "2020/1/1 8:00:00,61.00,,,,\"out of order\",,,\n"
                + "2020/1/3 8:00:00,5.00,,,,\"too light\",,,\n"
                + "2020/1/4 8:00:00,-,,3,2,\"a, \"\"b\"\"\nc\",1,,1\n"
                + "2999/1/1 0:00:00,62.00,,,,\"future\",,,\n"
                + "2020/1/5 8:00:00,350.00,,,,\"too heavy\",,,\n"
                + "2020/1/6 8:00:00,63.00,,,,\"x\",,,\n";
        assertEquals(ImportResult.Success, importText(csv));
        assertEquals(Arrays.asList(utc(2020, 1, 2, 8, 0, 0) + "=60000", utc(2020, 1, 6, 8, 0, 0) + "=63000"),
                records(converter.getDataFile()));
        assertEquals(Arrays.asList(utc(2020, 1, 2, 8, 0, 0) + "=20500"), records(converter.getBodyFatFile()));
        ArrayList<Note> notes = notes();
        // Jan 2's empty quoted comment makes no note, so only the Jan 4 and Jan 6 notes remain.
        assertEquals(2, notes.size());
        Note only = notes.get(0);
        assertEquals(utc(2020, 1, 4, 8, 0, 0), only.time);
        // Doubled quotes become one quote, and the comma and newline inside the quotes stay in the
        // text.
        assertEquals("a, \"b\"\nc", only.text);
        assertEquals(3, only.dietValue);
        assertEquals(2, only.exerciseValue);
        // The 1s in the first and third event columns turn on period and party; the empty second
        // column leaves excretion off.
        assertTrue(only.periodOn && only.partyOn);
        assertFalse(only.excretionOn);
        assertEquals("x", notes.get(1).text);
    }
}
