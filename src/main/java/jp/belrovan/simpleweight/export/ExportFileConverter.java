/*
 * Moves weight, body fat and note records between the app's stores and a nine-column CSV text.
 * Import runs through importCsv, which wraps the stream in a CsvReader and lets parseImport check
 * the header, then write accepted rows into three temp files: fixed-size time/value records for
 * weight and body fat, and one serialized list of notes. Callers read those files through the
 * getters after importCsv returns, so the fields carry state between the two calls and are
 * replaced by each import. Export goes the other way, walking the stores in time order, merging
 * body fat and notes onto weight rows with an equal timestamp, and writing a temp CSV whose header
 * carries the bracketed timezone and unit that parseImport looks for.
 */
package jp.belrovan.simpleweight.export;

import android.content.Context;
import android.content.res.Resources;

import export.ExportRow;
import app.measure.AppLog;
import measure.CsvReader;
import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.TimedValue;
import app.notes.NoteStore;
import app.settings.AppSettings;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.note.Note;

@SuppressWarnings("all")
public class ExportFileConverter {

    /**
     * Outcome of importCsv; only Success and NoDataReceived come after every row is read, the
     * others stop the import early or report an exception.
     */
    public enum ImportResult {
        Success,
        TempFileCreationFailure,
        InvalidWeightUnit,
        InvalidFileFormat,
        NoDataReceived,
        UnexpectedError
    }

    /**
     * Shared instances from each store's getInstance; settings supplies the export weight unit,
     * database the weight and body fat series, and noteStore the notes merged into export rows.
     */
    private AppSettings settings;
    private MeasurementStore database;
    private NoteStore noteStore;
    /**
     * Temp files written by the most recent parseImport and handed out by the getters; they stay
     * null until an import creates them, and they are set even when that import then fails on the
     * header.
     */
    private File bodyFatFile;
    private File noteFile;
    private File dataFile;

    public ExportFileConverter(Context context) {
        settings = AppSettings.getInstance(context);
        database = MeasurementStore.getInstance(context);
        noteStore = NoteStore.getInstance(context);
    }

    /**
     * Writes each accepted row as soon as it is read, so the temp files fill in input order, and
     * reports NoDataReceived when no weight record was written even if notes were. IOException
     * from reading or writing propagates, and importCsv turns it into UnexpectedError.
     */
    private ImportResult parseImport(CsvReader reader) throws IOException {
        DataOutputStream outputStream;
        DataOutputStream outputBodyFat;
        ObjectOutputStream outputNote;
        ArrayList<String> row;
        long timestamp;
        long lastTimestamp;
        long currentTimestamp;
        ArrayList<Note> notes;
        int diet, exercise;
        TimeZone timezone;
        boolean pounds, kg;
        boolean partyOn, periodOn, excretionOn;
        Matcher m;
        String field;

        try {
            dataFile = File.createTempFile("tmp_data", ".dat");
            bodyFatFile = File.createTempFile("tmp_body_fat", ".dat");
            noteFile = File.createTempFile("tmp_note", ".dat");
            outputStream = new DataOutputStream(new FileOutputStream(dataFile));
            outputBodyFat = new DataOutputStream(new FileOutputStream(bodyFatFile));
            outputNote = new ObjectOutputStream(new FileOutputStream(noteFile));
        } catch (IOException ioe) {
            AppLog.log("ExportFileConverter", "Failed to open import temp file.");
            return ImportResult.TempFileCreationFailure;
        }

        notes = new ArrayList<Note>();

        // check CSV header
        row = reader.readRow();
        // The header needs at least nine columns, the count exportCsv writes; a shorter header
        // means the file is not in this format.
        if (row.size() < 9) {
            AppLog.log("ExportFileConverter", "Invalid Import File Header: " + row);
            outputStream.close(); outputBodyFat.close(); outputNote.close();
            return ImportResult.InvalidFileFormat;
        }
        timezone = null;
        if (0 < row.size()) {
            field = row.get(0);
            // Takes the text inside the first pair of square brackets as a timezone ID, e.g. "Date
            // [UTC]" gives "UTC"; TimeZone.getTimeZone returns GMT for an unknown ID, so a
            // bracketed but unrecognised ID does not fall back to the default.
            m = Pattern.compile("(.+?)\\[(.+?)\\]").matcher(field);
            if (m.find()) {
                field = m.group(2);
                if (field != null) {
                    timezone = TimeZone.getTimeZone(field);
                }
            }
        }
        // Reached only when the first column has no bracketed ID; all row times are then read in
        // the device's timezone.
        if (timezone == null) {
            timezone = TimeZone.getDefault();
        }
        field = row.get(1);
        // The unit tag in the second column decides whether weights are converted; if both tags
        // appear, pounds wins because only pounds is tested below.
        pounds = field.contains("[lb]");
        kg = field.contains("[kg]");
        if (pounds == false && kg == false) {
            AppLog.log("ExportFileConverter", "Invalid file format. No header line found.");
            outputStream.close(); outputBodyFat.close(); outputNote.close();
            return ImportResult.InvalidWeightUnit;
        }

        // parse each line of measurement data
        timestamp = new Date().getTime();
        // Holds the time of the last accepted or range-rejected row; rows must not go back in
        // time, but equal times pass.
        lastTimestamp = 0;
        while ((row = reader.readRow()) != null) {
            if (row.size() < 2) {
                AppLog.log("ExportFileConverter", "WARNING!! Import file line with no weight data detected. Skipping. " + row);
                continue;
            }
            currentTimestamp = parseDateTime(row.get(0), timezone);
            // parseDateTime returns 0 when no pattern fits and a negative value for dates before
            // the epoch, so both count as missing.
            if (currentTimestamp < 1) {
                AppLog.log("ExportFileConverter", "WARNING!! Import file line with no date time detected. Skipping. " + row);
                continue;
            }
            if (currentTimestamp < lastTimestamp) {
                AppLog.log("ExportFileConverter", "WARNING!! Time order is not correct. Skipping. " + row);
                continue;
            }
            if (timestamp < currentTimestamp) {
                AppLog.log("ExportFileConverter", "WARNING!! Future time is specified. Skipping. " + row);
                continue;
            }
            field = row.get(1);
            int bodyFat = 0;
            int weight = 0;
            // A dash in the weight column marks a row that carries only note data; such rows skip
            // weight and body fat entirely.
            if (field.equals("-") == false) {
                try {
                    // Kept as thousandths of the file's unit, e.g. "65.4" gives 65400; an
                    // unparsable value becomes 0 and then fails the range check.
                    weight = Math.round(Float.parseFloat(field) * 1000);
                } catch (NumberFormatException nfe) {
                    weight = 0;
                }
                // The 10 to 300 range applies to the number as written, before any pound
                // conversion; the row's time still becomes lastTimestamp, so later rows must not
                // precede it.
                if (weight < 10000 || 300000 < weight) {
                    AppLog.log("ExportFileConverter", "WARNING!! Invalid weight value. Skipping. " + row);
                    lastTimestamp = currentTimestamp;
                    continue;
                }
                if (pounds) {
                    // Converts to thousandths of a kilogram, truncating: 150 lb is 150000, times
                    // 0.45359236 is 68038.85, stored as 68038.
                    weight = (int) (weight * 0.45359236F);
                }
                if (2 < row.size()) {
                    try {
                        // Body fat is read only for rows with an accepted weight, also in
                        // thousandths, e.g. "22.5" gives 22500.
                        bodyFat = Math.round(Float.parseFloat(row.get(2)) * 1000);
                    } catch (NumberFormatException nfe) {
                        bodyFat = 0;
                    }
                }
            }
            diet = 0;
            // Empty or non-numeric diet and exercise fields become 0, which on its own does not
            // create a note.
            if (3 < row.size() && row.get(3).length() > 0) {
                try {
                    diet = Integer.parseInt(row.get(3));
                } catch (NumberFormatException nfe) {
                    diet = 0;
                }
            }
            exercise = 0;
            if (4 < row.size() && row.get(4).length() > 0) {
                try {
                    exercise = Integer.parseInt(row.get(4));
                } catch (NumberFormatException nfe) {
                    exercise = 0;
                }
            }
            String text = null;
            if (5 < row.size()) {
                text = row.get(5);
                if (text != null) {
                    text = text.trim();
                }
            }
            periodOn = false;
            if (6 < row.size()) {
                try {
                    // Any positive integer turns an event flag on; empty, zero or non-numeric
                    // fields leave it off, matching the "1" or blank that exportCsv writes.
                    periodOn = Integer.parseInt(row.get(6)) > 0 ? true : false;
                } catch (Exception ex) {
                    periodOn = false;
                }
            }
            excretionOn = false;
            if (7 < row.size()) {
                try {
                    excretionOn = Integer.parseInt(row.get(7)) > 0 ? true : false;
                } catch (Exception ex) {
                    excretionOn = false;
                }
            }
            partyOn = false;
            if (8 < row.size()) {
                try {
                    partyOn = Integer.parseInt(row.get(8)) > 0 ? true : false;
                } catch (Exception ex) {
                    partyOn = false;
                }
            }

            if (field.equals("-") == false) {
                outputStream.writeLong(currentTimestamp);
                outputStream.writeInt(weight);
                // Body fat is kept only between 1 and 89, i.e. 1000 to 89000 after scaling; a 0
                // from a missing or bad field is dropped while the weight record is still written.
                if (1000 <= bodyFat && bodyFat <= 89000) {
                    outputBodyFat.writeLong(currentTimestamp);
                    outputBodyFat.writeInt(bodyFat);
                }
            }

            // A note is kept only if something in it is set; diet or exercise outside 1 to 5 does
            // not count, though such a value is still copied into a note kept for another reason.
            if (periodOn || excretionOn || partyOn
                    || 0 < diet && diet <= 5
                    || 0 < exercise && exercise <= 5
                    || (text != null && text.length() > 0)) {
                Note note = new Note();
                note.time = currentTimestamp;
                note.dietValue = diet;
                note.exerciseValue = exercise;
                note.periodOn = periodOn;
                note.excretionOn = excretionOn;
                note.partyOn = partyOn;
                note.text = text;
                notes.add(note);
            }
            lastTimestamp = currentTimestamp;
        }

        // The whole list goes out as one object, so the note file holds at most one list; with no
        // notes nothing follows the stream header.
        if (notes.size() > 0) {
            outputNote.writeObject(notes);
        }

        outputStream.close();
        outputBodyFat.close();
        outputNote.close();
        // size() still reports the bytes written after close; each weight record adds 12, so below
        // 1 means no weight row was accepted.
        if (outputStream.size() < 1) {
            return ImportResult.NoDataReceived;
        } else {
            return ImportResult.Success;
        }
    }

    /**
     * Returns epoch milliseconds for target in format, or 0 when the text does not parse; a null
     * locale or timezone falls back to US or the device default. SimpleDateFormat is lenient here
     * and needs only a leading match, so trailing text is ignored.
     */
    private long parseDate(String target, String format, Locale locale, TimeZone timezone) {
        SimpleDateFormat df;
        long timestamp;

        if (locale == null) {
            locale = Locale.US;
        }
        if (timezone == null) {
            timezone = TimeZone.getDefault();
        }
        timestamp = 0;
        try {
            df = new SimpleDateFormat(format, locale);
            // The calendar is set before the timezone so the timezone lands on the calendar
            // actually used for parsing.
            df.setCalendar(new GregorianCalendar(locale));
            df.setTimeZone(timezone);
            timestamp = df.parse(target).getTime();
        } catch (ParseException pe) {
            timestamp = 0;
        }
        return timestamp;
    }

    /**
     * Tries each pattern in turn and keeps the first result above 0, so order matters: since a
     * leading match is enough, each form with a time comes before its date-only form, which would
     * otherwise accept the text and drop the time. A month-first date read by a year-first
     * pattern, e.g. "4/5/2020", gives a year in the first centuries AD, a negative value, so it
     * falls through to the month-first patterns.
     */
    private long parseDateTime(String target, TimeZone timezone) {
        long timestamp;
        Locale locale = Locale.US;

        timestamp = parseDate(target, "yyyy/M/d H:mm:ss", locale, timezone);
        if (timestamp < 1) {
            timestamp = parseDate(target, "yyyy/M/d", locale, timezone);
        }
        if (timestamp < 1) {
            timestamp = parseDate(target, "yyyy\u5e74M\u6708d\u65e5 ah:mm:ss", locale, timezone);
        }
        // Chinese markers are tried here, before the date-only form would drop the time.
        if (timestamp < 1) {
            // Same pattern as the one before, but with zh_CN, so the am/pm marker is matched
            // against that locale's texts instead of English ones.
            timestamp = parseDate(target, "yyyy\u5e74M\u6708d\u65e5 ah:mm:ss", new Locale("zh", "CN"), timezone);
        }
        if (timestamp < 1) {
            timestamp = parseDate(target, "yyyy\u5e74M\u6708d\u65e5", locale, timezone);
        }
        if (timestamp < 1) {
            timestamp = parseDate(target, "M/d/yyyy H:mm:ss", locale, timezone);
        }
        if (timestamp < 1) {
            timestamp = parseDate(target, "M/d/yyyy", locale, timezone);
        }
        if (timestamp < 1) {
            // From here zh_CN stays the locale for the next three patterns, including the dash
            // form.
            locale = new Locale("zh", "CN");
            timestamp = parseDate(target, "yyyy-M-d ah:mm:ss", locale, timezone);
        }
        if (timestamp < 1) {
            timestamp = parseDate(target, "yyyy-M-d", locale, timezone);
        }
        if (timestamp < 1) {
            timestamp = parseDate(target, "yyyy\u5e74M\u6708d\u65e5", locale, timezone);
        }
        if (timestamp < 1) {
            // ko_KR supplies the am/pm texts for the dotted pattern and stays for its date-only
            // form.
            locale = new Locale("ko", "KR");
            timestamp = parseDate(target, "yyyy. M. d ah:mm:ss", locale, timezone);
        }
        if (timestamp < 1) {
            timestamp = parseDate(target, "yyyy. M. d", locale, timezone);
        }
        return timestamp;
    }

    /**
     * Catches any exception from reading, so the result is UnexpectedError unless parseImport
     * returned; on Success or NoDataReceived the temp files are ready through the getters.
     */
    public ImportResult importCsv(InputStream stream) {
        ImportResult result = ImportResult.UnexpectedError;
        CsvReader reader = null;
        try {
            reader = new CsvReader(stream);
            result = parseImport(reader);
        } catch (Exception e) {
            AppLog.log("ExportFileConverter", e.getMessage());
        } finally {
            try {
                // Closing is tried on every path; its own failure is logged and does not change
                // the result.
                reader.close();
            } catch (Exception e) {
                AppLog.log("ExportFileConverter", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns a temp CSV with a header plus one line per weight entry, or null when there are no
     * weights; body fat and notes appear only on rows whose weight has the same timestamp.
     */
    public File exportCsv(Resources resources) throws IOException {
        File file;
        PrintWriter pw;
        int count, bodyFatCount;
        long from, to;
        TimedValue entry;
        ArrayList<ExportRow> exportData;
        ExportRow row;
        ArrayList<Note> notes;
        int i, j, lastIndex;
        long nextTime;
        Locale locale;
        String weight, bodyFat, date, diet, exercise, comment;

        count = database.weightCount();
        if (count < 1) {
            return null;
        }

        from = database.firstWeightTime();
        to = database.lastWeightTime();

        file = File.createTempFile("SimpleWeight-Export", ".csv");
        pw = new PrintWriter(file);

        // The bracketed timezone ID and weight unit are what parseImport reads back, and the nine
        // columns meet its header-length check.
        pw.write(String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                String.format("%s [%s]", resources.getString(R.string.txt_export_date), TimeZone.getDefault().getID()),
                String.format("%s [%s]", resources.getString(R.string.service_weight), settings.getWeightUnit()),
                resources.getString(R.string.service_body_fat),
                resources.getString(R.string.txt_note_diet),
                resources.getString(R.string.txt_note_exercise),
                resources.getString(R.string.txt_note_comment),
                "Event-1",
                "Event-2",
                "Event-3"));

        exportData = new ArrayList<ExportRow>();

        // The first argument picks the series nextEntry walks, true for weights here and false for
        // body fat below, both bounded by the weight time span.
        database.setRange(true, from, to, 0);
        for (i = 0; i < count; i++) {
            entry = database.nextEntry();
            if (entry == null)
                continue;
            row = new ExportRow();
            row.timestamp = entry.timestamp;
            // Turns stored thousandths back into kilograms, then into pounds if selected, e.g.
            // 68038 is 68.038 kg, about 150.00 lb after formatting.
            row.weight = entry.value / 1000.0f;
            if (settings.isWeightUnitPounds()) {
                row.weight = row.weight / 0.45359236F;
            }
            exportData.add(row);
        }

        bodyFatCount = database.bodyFatCount();
        if (0 < bodyFatCount) {
            database.setRange(false, from, to, 0);
            lastIndex = 0;
            // Body fat entries and weight rows are both walked in ascending time. Rows passed over
            // are never revisited. A body fat with no weight row at its time (kept on file by a
            // delete while body fat was off) stops at the next later row, and the walk ends at the
            // first entry outside the weights' range.
            for (i = 0; i < bodyFatCount; i++) {
                entry = database.nextEntry();
                if (entry == null) break;
                for (j = lastIndex; j < count; j++) {
                    row = exportData.get(j);
                    if (entry.timestamp < row.timestamp) break;
                    // Every row up to the entry's time is consumed, so the next entry starts after
                    // a match rather than rechecking it.
                    lastIndex = j + 1;
                    if (row.timestamp == entry.timestamp) {
                        row.bodyFat = entry.value / 1000.0f;
                        break;
                    }
                }
            }
        }

        if (noteStore.hasNotes()) {
            lastIndex = 0;
            nextTime = 0;
            notes = noteStore.getNotes();
            // The walk only moves forward, so notes find their rows only when getNotes returns
            // them in ascending time; lastIndex stays on the matched row itself, so several notes
            // with the same time can all reach it.
            for (Note n : notes) {
                for (i = lastIndex; i < exportData.size(); i++) {
                    row = exportData.get(i);
                    lastIndex = i;
                    if (row.timestamp == n.time) {
                        row.dietValue = n.dietValue;
                        row.exerciseValue = n.exerciseValue;
                        row.periodOn = n.periodOn;
                        row.excretionOn = n.excretionOn;
                        row.partyOn = n.partyOn;
                        if (n.text != null && n.text.length() > 0) {
                            // Escape characters for CSV format
                            row.text = n.text;
                            // Doubling quotes lets the comment sit inside the quoted sixth column,
                            // e.g. say "hi" becomes say ""hi"".
                            row.text = row.text.replace("\"", "\"\"");
                            nextTime = row.timestamp;
                        }
                        break;
                    }
                    // note lies between two entries and has no matching weight entry
                    if (nextTime < n.time && n.time < row.timestamp) {
                        break;
                    }
                    nextTime = row.timestamp;
                }
            }
        }

        locale = Locale.US;
        // Blank fields and a dash for weight mirror what parseImport treats as absent; the date
        // text reads back only if it fits one of parseDateTime's patterns.
        for (ExportRow r : exportData) {
            date = DateUtils.formatLongDate(new Date(r.timestamp), resources);
            // Locale.US keeps a period as the decimal mark, which Float.parseFloat in parseImport
            // needs.
            weight = (0 < r.weight) ? String.format(locale, "%.2f", r.weight) : "-";
            bodyFat = (0 < r.bodyFat) ? String.format(locale, "%.2f", r.bodyFat) : "";
            diet = (0 < r.dietValue) ? String.format(locale, "%d", r.dietValue) : "";
            exercise = (0 < r.exerciseValue) ? String.format(locale, "%d", r.exerciseValue) : "";
            comment = (r.text != null && r.text.length() > 0) ? r.text : "";
            pw.write(String.format("%s,%s,%s,%s,%s,\"%s\",%s,%s,%s\n", date, weight, bodyFat, diet, exercise, comment,
                    r.periodOn ? "1" : "",
                    r.excretionOn ? "1" : "",
                    r.partyOn ? "1" : ""));
        }

        pw.close();

        return file;
    }

    /**
     * Body fat records from the last import, each a long time followed by an int value.
     */
    public File getBodyFatFile() {
        return bodyFatFile;
    }

    /**
     * Serialized ArrayList of Note from the last import; it holds no list when no row had note
     * data.
     */
    public File getNoteFile() {
        return noteFile;
    }

    /**
     * Weight records from the last import in input order, each a long time followed by an int
     * weight in thousandths of a kilogram.
     */
    public File getDataFile() {
        return dataFile;
    }
}
