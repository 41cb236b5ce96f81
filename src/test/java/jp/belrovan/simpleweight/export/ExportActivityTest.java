/*
 * Tests the Drive export screen with the drive.dir property pointing storage at a JUnit temporary
 * folder, so uploads land there as files the test can list and read. Each test seeds the
 * measurement and note stores if it needs data, opens ExportActivity with the account permission
 * granted and an account chosen, and triggers buttons. Background work is waited out with await,
 * using the status text, the message bubble and the root's overlay as signals. Backups are counted
 * as .json files, and the one other file holds the uploaded CSV.
 */
package jp.belrovan.simpleweight.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.measure.MeasurementStore;
import app.notes.NoteStore;
import app.settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.graph.GraphActivity;
import jp.belrovan.simpleweight.input.InputActivity;
import jp.belrovan.simpleweight.note.Note;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {
    private static final long T1 = 1700000000000L;
    /**
     * T2 is exactly 86400000 ms, or 24 hours, after T1.
     */
    private static final long T2 = 1700086400000L;

    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
        System.setProperty("drive.dir", drive.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("drive.dir");
    }

    /** Runs the main looper (and its clock) until done holds; the Drive work runs on other threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // This allows at most 1000 rounds of 5 ms real sleep plus 100 ms of looper time, and the
        // final assert fails the test if done never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String uploaded(File dir) throws IOException {
        // Everything except the .json backups must be exactly one file, the CSV.
        File[] content = dir.listFiles((d, n) -> !n.endsWith(".json"));
        assertEquals(1, content.length);
        return new String(Files.readAllBytes(content[0].toPath()), StandardCharsets.UTF_8);
    }

    private static View overlay(Activity a) {
        ViewGroup root = a.findViewById(R.id.root);
        // The overlay is the root's last child; the tests treat VISIBLE as work in progress and
        // GONE as work done.
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static int backups(File dir) {
        return dir.listFiles((d, n) -> n.endsWith(".json")).length;
    }

    private void seedData() {
        MeasurementStore store = MeasurementStore.getInstance(app);
        store.ensureLoaded(app);
        // In the CSV, 65400 and 20500 appear as 65.40 and 20.50, and a body fat of 0 leaves its
        // column empty.
        store.addPair(65400, 20500, T1);
        store.addPair(64800, 0, T2);
        store.save(app);
        Note note = new Note();
        note.time = T1;
        // The comma and the quotes make CSV quoting necessary, which the export test checks.
        note.text = "ramen, \"extra\" noodles";
        NoteStore.getInstance(app).addNote(note);
        NoteStore.getInstance(app).save(app);
    }

    /** Opens the export screen; with no stored account the user picks one in the chooser. */
    private ExportActivity open(String chooseAccount) throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ExportActivity a = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // A null account means one is already stored, so there is no chooser step.
        if (chooseAccount != null) {
            assertEquals(app.getString(R.string.export_MainService_NeedsSignIn), text(a, R.id.status_text));
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, chooseAccount));
        }
        // The screen is ready once it no longer asks for sign-in and the overlay is down.
        await(() -> !text(a, R.id.status_text).equals(app.getString(R.string.export_MainService_NeedsSignIn))
                && overlay(a).getVisibility() != View.VISIBLE);
        return a;
    }

    private static void click(Activity a, int id) {
        // Asserting that the button is enabled keeps the test from pressing a button the user
        // could not press.
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
    }

    @Test
    public void connectChoosesAccountAndShowsStatus() throws Exception {
        ExportActivity a = open("user@example.com");
        assertEquals("user@example.com", AppSettings.getInstance(app).getExportAccountName());
        assertEquals(app.getString(R.string.export_MainService_ConnectedMessage), text(a, R.id.status_text));
        // No backup and no local data: neither import nor export can start.
        assertFalse(a.findViewById(R.id.import_button).isEnabled());
        assertFalse(a.findViewById(R.id.export_button).isEnabled());
        // The export worker with nothing to write reports an error instead of dying.
        a.exportButtonPressed(null);
        await(() -> text(a, R.id.message).equals(app.getString(R.string.export_ExportError)));
        assertEquals(View.GONE, overlay(a).getVisibility());
    }

    @Test
    public void exportUploadsCsvAndUpdatesTheSameBackup() throws Exception {
        seedData();
        ExportActivity a = open("user@example.com");
        assertFalse(a.findViewById(R.id.import_button).isEnabled());
        click(a, R.id.export_button);
        await(() -> overlay(a).getVisibility() == View.GONE);
        assertEquals(1, backups(drive.getRoot()));
        // A second export updates the same backup, so the count stays at 1.
        click(a, R.id.export_button);
        await(() -> overlay(a).getVisibility() == View.GONE);
        assertEquals(1, backups(drive.getRoot()));
        String csv = uploaded(drive.getRoot());
        // Each row holds weight and body fat with two decimals and empty columns, then the note
        // quoted with its inner quotes doubled; an empty note is written as "".
        assertTrue(csv, csv.contains(",65.40,20.50,,,\"ramen, \"\"extra\"\" noodles\",,,\n"));
        assertTrue(csv, csv.contains(",64.80,,,,\"\",,,\n"));
    }

    @Test
    public void importReplacesLocalDataAndReloadsStores() throws Exception {
        seedData();
        ExportActivity first = open("user@example.com");
        click(first, R.id.export_button);
        await(() -> overlay(first).getVisibility() == View.GONE);
        MeasurementStore store = MeasurementStore.getInstance(app);
        // This third weight exists only locally and must be gone after the import.
        store.addPair(70000, 0, T2 + 86400000L);
        store.save(app);

        // The account is stored now, so the status reports the last backup.
        ExportActivity a = open(null);
        assertTrue(text(a, R.id.status_text).startsWith("Last backup: "));
        click(a, R.id.import_button);
        // Import asks for confirmation first; the positive button starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes once the stores hold only the backup's two weights.
        await(() -> store.weightCount() == 2 && a.isFinishing());
        assertEquals(65400, store.getFirstWeight().value);
        assertEquals(64800, store.getLatest().value);
        // Only the T1 entry had body fat.
        assertEquals(1, store.bodyFatCount());
        assertEquals("ramen, \"extra\" noodles", NoteStore.getInstance(app).getLatestNote().text);
    }

    @Test
    public void autoExportUploadsAfterASaveOnTheInputScreen() throws Exception {
        ExportActivity a = open("user@example.com");
        click(a, R.id.auto_export_button);
        assertTrue(AppSettings.getInstance(app).isAutoExportOn());

        while (shadowOf(a).getNextStartedActivity() != null) ; // the account chooser
        // With the config marked ready, InputActivity skips first-run setup and shows its pad.
        AppSettings.getInstance(app).setConfigReady(true);
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        View pad = input.findViewById(R.id.lcd_input_section);
        // Typing 6, 5, 0 and pressing OK saves 65.0, which shows up in the upload as 65.00.
        for (String digit : new String[]{"6", "5", "0"}) {
            pad.findViewWithTag(digit).performClick();
        }
        ArrayList<View> ok = new ArrayList<>();
        pad.findViewsWithText(ok, app.getString(R.string.input_button_ok),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ok.get(0).performClick();
        // Saving opens the graph screen, and the automatic backup must appear after it is built.
        Intent graph = shadowOf(input).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        Robolectric.buildActivity(GraphActivity.class, graph).setup();
        await(() -> backups(drive.getRoot()) == 1);
        assertTrue(uploaded(drive.getRoot()).contains(",65.00,"));
    }

    @Test
    public void signOutClearsAccountAndAutoExport() throws Exception {
        ExportActivity a = open("user@example.com");
        click(a, R.id.auto_export_button);
        click(a, R.id.sign_out_button);
        assertNull(AppSettings.getInstance(app).getExportAccountName());
        assertFalse(AppSettings.getInstance(app).isAutoExportOn());
        // Signing out also closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedPermissionOrCancelledChooserClosesTheScreen() throws Exception {
        ExportActivity a = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // Without the permission the screen requests GET_ACCOUNTS; denying it through the callback
        // finishes the screen.
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(101, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ExportActivity b = Robolectric.buildActivity(ExportActivity.class).setup().get();
        Intent chooser = shadowOf(b).getNextStartedActivityForResult().intent;
        // A cancelled chooser also finishes the screen and stores no account.
        shadowOf(b).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(b.isFinishing());
        assertNull(AppSettings.getInstance(app).getExportAccountName());
    }

    @Test
    public void uploadOrDownloadFailureShowsTheErrorBubble() throws Exception {
        seedData();
        ExportActivity first = open("user@example.com");
        click(first, R.id.export_button);
        await(() -> overlay(first).getVisibility() == View.GONE);
        ExportActivity a = open(null);
        // Deleting every file removes the backup the screen knows about, so both the upload and
        // the download fail.
        for (File f : drive.getRoot().listFiles()) f.delete();

        click(a, R.id.export_button);
        await(() -> text(a, R.id.message).equals(app.getString(R.string.export_ExportError)));
        click(a, R.id.import_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> text(a, R.id.message).equals(app.getString(R.string.export_ImportError)));
        assertFalse(a.isFinishing());
        // The failed import leaves both local weights in place and the screen open.
        assertEquals(2, MeasurementStore.getInstance(app).weightCount());
    }
}
