/*
 * Keeps the app's notes in memory as one list in ascending time order, loaded from a serialized
 * file in the files directory and written back only by removeNote, removeNoteByTime or save.
 * Loading first converts a legacy file of NoteRecord objects into Note objects and then moves the
 * old file into the cache directory. The lookups scan from the newest end and depend on the
 * ordering that addNote maintains. The measurement store supplies neighbouring weight timestamps
 * for stepping to older or newer notes, and computePeriodRanges walks the same ordered list to
 * build start/end pairs.
 */
package app.notes;

import android.content.Context;
import android.util.Log;

import app.measure.AppLog;
import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.TimedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import jp.belrovan.simpleweight.note.Note;
import jp.belrovan.simpleweight.note.NoteRecord;

public class NoteStore {
    private static final String NOTE_BACKUP_FILE = "notes_a_backup.dat";
    private static final String NOTE_FILE = "notes_a.dat";
    private static final String NOTE_FILE_2 = "note2_a.dat";
    private static final String TAG = "NoteHandler";
    /**
     * Equal to 2 × 86,400,000 ms; computePeriodRanges closes a period only after a gap longer than
     * this since the last period-on day.
     */
    private static final long TWO_DAYS_IN_MS = 172800000;
    private MeasurementStore database;
    private static NoteStore instance;

    /**
     * Kept in ascending time order with one note per time as long as entries arrive through
     * addNote; never null, because loadNotes never returns null.
     */
    private ArrayList<Note> notes;

    private NoteStore(Context context) {
        database = MeasurementStore.getInstance(context);
        // Restore notes from the storage file.
        notes = loadNotes(context);
        if (notes == null) {
            notes = new ArrayList<Note>();
        }
    }

    public static NoteStore getInstance(Context context) {
        if (instance == null) {
            instance = new NoteStore(context.getApplicationContext());
        }

        return instance;
    }

    private ArrayList<Note> loadNotes(Context ctx) {
        // Migration runs first, so that a freshly converted legacy file is the one read below.
        migrateLegacyFile(ctx);
        ArrayList<Note> loadedNotes = null;

        try {
            FileInputStream fis = ctx.openFileInput(NOTE_FILE_2);
            loadedNotes = readNotesFrom(fis);
        } catch (Exception ex) {
            AppLog.error(TAG, "Failed to read note file. " + ex);
        }

        if (loadedNotes == null) {
            loadedNotes = new ArrayList<Note>();
        }

        return loadedNotes;
    }

    private void migrateLegacyFile(Context ctx) {
        File oldNoteFile = new File(ctx.getFilesDir(), NOTE_FILE);
        // After a successful migration the old file has been renamed away, so later loads return
        // here.
        if (!oldNoteFile.exists())
            return;

        // Old version of notes data file was found. Convert it.
        try (FileInputStream fis = ctx.openFileInput(NOTE_FILE)) {

            ObjectInputStream objectIn = new ObjectInputStream(fis);
            ArrayList<NoteRecord> oldRecords = (ArrayList<NoteRecord>) objectIn.readObject();
            objectIn.close();

            ArrayList<Note> migratedNotes = new ArrayList<Note>();
            for (NoteRecord oldRec : oldRecords) {
                Note note = new Note();
                note.time = oldRec.createdAt;
                note.dietValue = oldRec.dietValue;
                note.exerciseValue = oldRec.exerciseValue;
                note.text = oldRec.text;
                note.periodOn = oldRec.periodOn;
                note.excretionOn = oldRec.excretionOn;
                note.partyOn = oldRec.partyOn;

                migratedNotes.add(note);
            }

            boolean success = writeNotesFile(migratedNotes, ctx);
            // The old file is moved only after the new file was written; if writing fails, the old
            // file stays and migration is tried again on the next load.
            if (success) {
                // Keep the old file as a backup in the cache directory.
                File backupFile = new File(ctx.getCacheDir(), NOTE_BACKUP_FILE);
                boolean renamed = oldNoteFile.renameTo(backupFile);
                if (!renamed) {
                    Log.w(TAG, "Failed to rename old note file.");
                }
            }

        } catch (Exception e) {
            // Any failure, such as an unreadable file or a wrong class, leaves the old file in
            // place, so the next load retries.
            Log.d(TAG, "Failed to convert old note file. " + e);
            return;
        }
    }

    public void reload(Context context) {
        // Replaces the list with the file contents, so notes added through addNote but not yet
        // saved are lost.
        notes = loadNotes(context);
    }

    /**
     * Inserts keeping time order; a note at an existing time replaces it unless it is the same
     * note, and an empty one (even the same note, edited to empty) removes it. Empty notes are
     * never added. Nothing is saved here.
     */
    public void addNote(Note newNote) {
        if (newNote == null) {
            return;
        }

        int count = notes.size();
        // On an empty list the loop below would not run, so the first non-empty note is added
        // here; an empty note on an empty list is dropped.
        if (count == 0 && !newNote.isEmpty()) {
            notes.add(newNote);
        } else {
            for (int index = 0; index < count; ++index) {
                Note oldNote = notes.get(count - 1 - index);
                // For equal times, an equal non-empty note leaves the list unchanged; otherwise
                // the old note is removed and, if the new one has content, the new one takes its
                // index.
                if (newNote.time == oldNote.time) {
                    if (!newNote.equals(oldNote) || newNote.isEmpty()) {
                        // Remove existing note.
                        notes.remove(count - 1 - index);

                        if (!newNote.isEmpty()) {
                            notes.add(count - 1 - index, newNote);
                        }
                    }
                    break;
                } else if (oldNote.time < newNote.time && !newNote.isEmpty()) {
                    // Example: with times [10, 20, 30] and a new note at 25, index 0 sees 30 and
                    // index 1 sees 20 < 25, so the note is inserted at 3 - 1 = 2, giving [10, 20,
                    // 25, 30]. An empty new note skips this branch and finds no match further
                    // down, so it is not added.
                    notes.add(count - index, newNote);
                    break;
                } else if (index == count - 1) {
                    if (!newNote.isEmpty()) {
                        notes.add(0, newNote);
                    }
                }
            }
        }
    }

    /**
     * Saves and returns whether the file was written, even when the note was not in the list.
     */
    public boolean removeNote(Note note, Context context) {
        if (note != null) {
            // ArrayList.remove drops the first element equal to note, and the file is written
            // whether or not anything was removed.
            notes.remove(note);
            return writeNotesFile(notes, context);
        } else {
            return false;
        }
    }

    public boolean removeNoteByTime(long time, Context context) {
        // getOrCreateNote never returns null, so the else branch is never taken; for a time with
        // no note, a fresh Note is passed on and the list is still saved.
        Note note = getOrCreateNote(time);
        if (note != null)
            return removeNote(note, context);
        else
            return false;
    }

    // Searches from the end of the list, where the most recent notes are.
    private Note findNoteByTime(long time) {
        int count = notes.size();
        // The scan stops at the first smaller time, which is correct only because the list is in
        // ascending order.
        for (int index = 0; index < count; ++index) {
            Note note = notes.get(count - 1 - index);
            if (note.time == time) {
                return note;
            } else if (note.time < time) {
                return null;
            }
        }

        return null;
    }

    public void save(Context context) {
        writeNotesFile(notes, context);
    }

    public ArrayList<Note> getNotes() {
        // Returns the live list rather than a copy; changes made through it bypass the ordering
        // that addNote keeps.
        return notes;
    }

    public boolean hasNotes() {
        return (notes != null && notes.size() > 0);
    }

    public Note getLatestNote() {
        if (hasNotes()) {
            return notes.get(notes.size() - 1);
        } else {
            return null;
        }
    }

    // [下方、下、前へ]
    public Note findNewerNote(long time) {
        // Asks the measurement store for the weight entry after time, then returns the note at
        // that timestamp, or a new unsaved one.
        TimedValue timedValue = database.getWeightAfter(time);
        if (timedValue != null) {
            return getOrCreateNote(timedValue.timestamp);
        }

        return null;
    }

    public Note getOrCreateNote(long time) {
        // A created note is not added to the list; it is kept only if it is later passed to
        // addNote.
        Note note = findNoteByTime(time);
        if (note == null) {
            note = new Note();
            note.time = time;
        }

        return note;
    }

    /***
     * 一日ごとに生理期間表示するための配列を生成する。
     * 生成される配列には生理期間の開始時刻と終了時刻が順に格納される。
     *
     * @param beginTime 対象期間の開始時刻
     * @param endTime 対象期間の終了時刻
     * @return 生理期間の開始時刻と終了時刻を順に格納した配列を返す
     */
    public ArrayList<Long> computePeriodRanges(long beginTime, long endTime) {
        // 返却する配列
        // 書式: [開始時刻],[終了時刻],[開始時刻],[終了時刻]
        ArrayList<Long> times = new ArrayList<Long>();

        // 生理期間終了扱いにする日数
        final long PERIOD_END_MS = 6 * 24 * 60 * 60 * 1000L; // 6日

        // 生理期間ONだった最終時刻
        long periodLastMS = 0;
        // True from the moment a range start has been added until its end has been added.
        boolean onPeriod = false;

        for (Note note : notes) {
            if (note.time < beginTime) {
                continue;
            }

            if (note.time > endTime) {
                break;
            }

            // 最後のONから2日を超え、OFFのノートか6日以上経ったノートなら期間終了とする。
            if (onPeriod && periodLastMS + TWO_DAYS_IN_MS < note.time) {
                if (!note.periodOn || note.time >= periodLastMS + PERIOD_END_MS) {
                    // 生理期間が終わっている時刻。
                    times.add(periodLastMS + 24 * 60 * 60 * 1000L - 1);
                    onPeriod = false;
                }
            }

            // This check comes after the end check so that a single note can close an old range
            // and open a new one.
            if (note.periodOn) {
                // periodLastMS is the startOfDayPlusHours value for the latest on note and serves
                // as the anchor for both the gap checks and the end time.
                periodLastMS = DateUtils.startOfDayPlusHours(note.time, 3);

                if (!onPeriod) {
                    times.add(periodLastMS);
                    onPeriod = true;
                }
            }
        }

        // A range still open after the last note in the window is closed one day after its last on
        // note, so the list always holds complete pairs.
        if (onPeriod) {
            times.add(periodLastMS + 24 * 60 * 60 * 1000L - 1);
        }

        return times;
    }

    // [上方、上、後ろへ]
    public Note findOlderNote(long time) {
        TimedValue timedValue = database.getWeightBefore(time);
        if (timedValue != null) {
            return getOrCreateNote(timedValue.timestamp);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Note> readNotesFrom(FileInputStream fis) throws IOException {
        try {
            ObjectInputStream oi = new ObjectInputStream(fis);
            ArrayList<Note> noteInput = (ArrayList<Note>) oi.readObject();
            oi.close();

            return noteInput;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

            AppLog.error(TAG, "ClassNotFoundException occurred.");

            return null;
        } finally {
            // The stream is closed even when constructing the ObjectInputStream or reading from it
            // throws; an IOException then reaches the caller, and loadNotes catches it.
            fis.close();
        }
    }

    public boolean writeNotesFile(ArrayList<Note> notes, Context context) {
        // Written to a temp file first and renamed only after writeObject() and close() succeed; on
        // an exception the temp is deleted and NOTE_FILE_2 is left unchanged.
        File file = new File(context.getFilesDir(), NOTE_FILE_2);
        File temp = new File(context.getCacheDir(), "tmp_" + NOTE_FILE_2);

        FileOutputStream fos = null;
        ObjectOutputStream oo = null;
        boolean success = false;
        try {
            fos = new FileOutputStream(temp);
            oo = new ObjectOutputStream(fos);
            oo.writeObject(notes);
            oo.close();

            // The rename result becomes the return value, so callers get false both for a failed
            // rename and for an exception caught below.
            success = temp.renameTo(file);
            if (!success) {
                AppLog.error(TAG, "Failed to move temp file to " + file.getPath());
            }
        } catch (Exception e) {
            AppLog.error(TAG, "Error");
            if (temp.exists()) {
                temp.delete();
            }
        } finally {
            if (oo != null) {
                try {
                    oo.close();
                } catch (Exception e) {
                    AppLog.error(TAG, "Failed to close the ObjectOutputStream: " + e);
                }
            }
        }

        return success;
    }
}
