/*
 * Exercises the settings screen under Robolectric against the same AppSettings, MeasurementStore
 * and NoteStore instances the activity uses, with AppTestState.reset run before each test. A test
 * opens ConfigActivity either directly or from the input screen's button, presses a row to open
 * its edit panel, types on a pad and confirms with OK. It then checks both the stored setting and
 * the row text. The lock, reminder, share, file picker and add-on screens are followed through the
 * intents the screen starts, and their results are fed back with receiveResult.
 */
package jp.belrovan.simpleweight.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.SpeechBubble;
import app.notes.NoteStore;
import app.settings.AppSettings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.Ui;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.addon.AddOnDetailsActivity;
import jp.belrovan.simpleweight.common.view.MessageView;
import jp.belrovan.simpleweight.input.InputActivity;
import jp.belrovan.simpleweight.lock.LockActivity;
import jp.belrovan.simpleweight.note.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * settings comes from the same getInstance(app) call the app uses, so reads here see what the
     * activity saved.
     */
    private Application app;
    private AppSettings settings;

    @Before
    public void freshInstall() throws Exception {
        AppTestState.reset();
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(app);
    }

    /** The settings screen as the input screen's config button opens it. */
    private ActivityController<ConfigActivity> openFromInput() {
        // Asserting the component first ensures the press really opened the settings screen before
        // it is built from that same intent.
        Intent intent = Ui.press(Ui.input(), R.string.input_button_config);
        assertEquals(ConfigActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigActivity.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each digit key is found by a tag holding the digit as a string, so type(pad, 1, 6, 5) clicks
     * "1", "6", "5" in that order.
     */
    private static void type(NumberInputView pad, int... keys) {
        for (int key : keys) {
            pad.findViewWithTag(String.valueOf(key)).performClick();
        }
    }

    /**
     * The click goes to the parent of the value text, which is the row, and that opens the
     * setting's edit panel.
     */
    private static void pressRow(ConfigActivity config, int valueTextId) {
        ((View) config.findViewById(valueTextId).getParent()).performClick();
        Ui.idle(400);
    }

    @Test
    public void settingsScreenEditsHeightTargetWeightAndSwitches() {
        settings.setUserHeight(1700);
        settings.setUserTargetWeight(65000);
        ConfigActivity config = openFromInput().get();
        // Height is stored in tenths of a centimetre and target weight in grams, so 1700 shows as
        // 170 cm and 65000 as 65 kg.
        assertEquals("170 cm", text(config, R.id.config_height_text));
        assertEquals("65 kg", text(config, R.id.config_weight_text));
        // A fresh install has no reference date, so the row shows the current-date label.
        assertEquals(config.getString(R.string.current_date), text(config, R.id.config_date_text));
        assertEquals(config.getString(R.string.message_height), text(config, R.id.message));

        pressRow(config, R.id.config_height_text);
        assertEquals(config.getString(R.string.input_height), text(config, R.id.message));
        // Typing 165 in cm mode stores 1650.
        type(config.heightInput, 1, 6, 5);
        Ui.click(config, "OK");
        assertEquals(1650, settings.getUserHeight());
        assertEquals("165 cm", text(config, R.id.config_height_text));

        pressRow(config, R.id.config_weight_text);
        // us_length switches the weight pad to pounds. 150 lb times 453.59237 g is 68038.9 g,
        // which is stored rounded as 68039, and the weight unit becomes lb.
        config.targetWeightInput.findViewById(R.id.us_length).performClick();
        type(config.targetWeightInput, 1, 5, 0);
        Ui.click(config, "OK");
        assertEquals(68039, settings.getUserTargetWeight());
        assertEquals("lb", settings.getWeightUnit());
        assertEquals("150 lb", text(config, R.id.config_weight_text));

        // One click turns on each of switches 1, 2, 4 and 5. pref3 is the passcode switch, which
        // opens the lock screen and is tested separately.
        for (int id : new int[] {R.id.config_pref1, R.id.config_pref2, R.id.config_pref4, R.id.config_pref5}) {
            config.findViewById(id).performClick();
        }
        assertTrue(settings.isBodyFatOn() && settings.isWomenNoteOn() && settings.isSoundOn() && settings.isSaveLastGraphRangeOn());

        // getBooleanExtra defaults to true here, so the assertion passes only if NEW_PASSCODE_SET
        // is present and false when no passcode was chosen.
        Ui.click(config, "OK");
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertFalse(shadowOf(config).getResultIntent().getBooleanExtra("NEW_PASSCODE_SET", true));
    }

    @Test
    public void outOfRangeValuesAreRefusedAndFeetTakeTwoInchDigits() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        pressRow(config, R.id.config_height_text);
        // 49 cm is below the accepted range, so nothing is stored, an error shows and the pad
        // value resets to 0 while the panel stays open for another try.
        type(config.heightInput, 4, 9);
        Ui.click(config, "OK");
        assertEquals(0, settings.getUserHeight());
        assertEquals(config.getString(R.string.invalid_height), text(config, R.id.message));
        assertEquals(0, config.heightInput.getValue());

        // 50 cm is accepted and stored as 500.
        type(config.heightInput, 5, 0);
        Ui.click(config, "OK");
        assertEquals(500, settings.getUserHeight());

        pressRow(config, R.id.config_height_text);
        // In feet mode the pad reads one feet digit and then two inch digits. So 5, 1, 1 is 5'11",
        // or 71 in; times 2.54 that is 180.34 cm, stored as 1803.
        config.heightInput.findViewById(R.id.us_length).performClick();
        type(config.heightInput, 5, 1, 1);
        Ui.click(config, "OK");
        assertEquals(1803, settings.getUserHeight());
        assertEquals("ft", settings.getHeightUnit());
        assertEquals("5'11\"", text(config, R.id.config_height_text));

        pressRow(config, R.id.config_weight_text);
        // 301 is refused as over the target weight range, while the 300 typed next is accepted and
        // stored as 300000.
        type(config.targetWeightInput, 3, 0, 1);
        Ui.click(config, "OK");
        assertEquals(config.getString(R.string.invalid_target_weight), text(config, R.id.message));
        type(config.targetWeightInput, 3, 0, 0);
        Ui.click(config, "OK");
        assertEquals(300000, settings.getUserTargetWeight());
    }

    @Test
    public void bubbleKeepsTheNewestMessageAndDismissClosesTheHint() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // messageView is taken straight from the activity so the bubble can be driven without
        // going through the rows.
        MessageView bubble = config.messageView;
        SpeechBubble next = new SpeechBubble();
        next.text = "next";
        next.durationMillis = 1500;
        bubble.showNote(new Note(), null, false);
        bubble.dismissMessage(next, true);   // rotation resumes in 1.5 s unless a new message cancels it
        pressRow(config, R.id.config_height_text);
        Ui.idle(2000);
        // The row press came after the dismissal, so the bubble must still show the height prompt
        // rather than next, even though 2000 exceeds next's 1500 ms.
        assertEquals(config.getString(R.string.input_height), text(config, R.id.message));

        SpeechBubble preview = new SpeechBubble();
        preview.kind = SpeechBubble.BubbleKind.Preview;
        bubble.setMessageList(Collections.singletonList(preview));
        Ui.idle(400);
        bubble.displayMessage(next);   // fades the preview back to this text
        Ui.idle(400);
        // Once the fade ends, next's text has replaced the preview.
        assertEquals("next", text(config, R.id.message));

        bubble.showHint("hint");
        Ui.idle(400);
        // Dismissing with no follow-up message still hides the hint, leaving it GONE rather than
        // INVISIBLE.
        bubble.dismissMessage(null, true);
        Ui.idle(400);
        assertEquals(View.GONE, bubble.findViewById(R.id.hint).getVisibility());
    }

    @Test
    public void referenceDatePanelStoresTheChosenMeasurement() {
        MeasurementStore store = MeasurementStore.getInstance(app);
        store.ensureLoaded(app);
        // lastTime is placed three days back and the first weight a week before that, so both lie
        // in the past on separate dates.
        long lastTime = DateUtils.startOfDayPlusHours(System.currentTimeMillis() - 3 * 86400000L, 12);
        store.addWeightTimed(60000, lastTime - 7 * 86400000L);
        store.addWeightTimed(59000, lastTime);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();

        pressRow(config, R.id.config_date_text);
        assertEquals(config.getString(R.string.message_reference_date), text(config, R.id.message));
        // Per the assertions, ui_today_btn stores lastTime, the newest measurement, while
        // ui_last_measurement_btn stores 0, which shows as the current-date label.
        config.referenceDatePicker.findViewById(R.id.ui_today_btn).performClick();
        Ui.click(config, "OK");
        assertEquals(lastTime, settings.getReferenceDate());
        assertEquals(DateUtils.formatRelativeDate(new Date(lastTime), config.getResources()), text(config, R.id.config_date_text));

        pressRow(config, R.id.config_date_text);
        config.referenceDatePicker.findViewById(R.id.ui_last_measurement_btn).performClick();
        Ui.click(config, "OK");
        assertEquals(0, settings.getReferenceDate());
        assertEquals(config.getString(R.string.current_date), text(config, R.id.config_date_text));

        pressRow(config, R.id.config_date_text);
        // Choosing the first measurement's calendar date in the DatePicker stores that
        // measurement's exact time, hours included, not the start of the day.
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(lastTime - 7 * 86400000L);
        ((DatePicker) config.findViewById(R.id.datePicker)).updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH));
        Ui.click(config, "OK");
        assertEquals(lastTime - 7 * 86400000L, settings.getReferenceDate());
    }

    @Test
    public void passcodeSwitchStoresTheLockScreensCodeAndClearsIt() {
        ConfigActivity config = openFromInput().get();
        // Turning the passcode on starts LockActivity to get the code rather than storing one
        // directly.
        config.findViewById(R.id.config_pref3).performClick();
        Intent lockIntent = shadowOf(config).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lockIntent.getComponent().getClassName());

        LockActivity lock = Robolectric.buildActivity(LockActivity.class, lockIntent).setup().get();
        int[] pickers = {R.id.pickerThousands, R.id.pickerHundreds, R.id.pickerTens, R.id.pickerOnes};
        // The pickers, from thousands down to ones, get 1, 2, 3 and 4, which makes the code 1234.
        for (int i = 0; i < 4; i++) {
            ((NumberPicker) lock.findViewById(pickers[i])).setValue(i + 1);
        }
        // Both OK presses use the same four digits before the lock screen's result is read and
        // passed back.
        Ui.click(lock, "OK");
        Ui.click(lock, "OK");
        // The lock screen's result code and intent are played into ConfigActivity, which then
        // stores 1234.
        shadowOf(config).receiveResult(lockIntent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        assertEquals(1234, settings.getPassCode());
        Ui.click(config, "OK");
        // Here the default is false, so a true value proves the extra was set.
        assertTrue(shadowOf(config).getResultIntent().getBooleanExtra("NEW_PASSCODE_SET", false));

        ConfigActivity again = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        Switch passcode = again.findViewById(R.id.config_pref3);
        assertTrue(passcode.isChecked());
        // Turning the switch off clears the code to 0 straight away and starts no lock screen.
        passcode.performClick();
        assertEquals(0, settings.getPassCode());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void reminderSchedulesTheDailyNotificationAndOffCancelsIt() {
        ActivityController<ConfigActivity> controller = openFromInput();
        ConfigActivity config = controller.get();
        Switch reminder = config.findViewById(R.id.config_remind);
        // The switch and setting are checked only after RemindActivity's result comes back and the
        // screen resumes.
        reminder.performClick();
        Intent remindIntent = shadowOf(config).getNextStartedActivity();
        assertEquals(RemindActivity.class.getName(), remindIntent.getComponent().getClassName());
        // The config screen is paused and stopped while the reminder screen is in front, and it
        // must not finish.
        controller.pause().stop();
        assertFalse(config.isFinishing());

        RemindActivity remind = Robolectric.buildActivity(RemindActivity.class, remindIntent).setup().get();
        TimePicker picker = remind.findViewById(R.id.timePicker);
        // The picker is in 24-hour mode, so hour 21 means 21:30 without an AM/PM choice.
        assertTrue(picker.is24HourView());
        picker.setHour(21);
        picker.setMinute(30);
        Ui.click(remind, "OK");
        shadowOf(config).receiveResult(remindIntent, shadowOf(remind).getResultCode(), shadowOf(remind).getResultIntent());
        // The result arrives before restart and resume, in the same order as a real return from a
        // child screen.
        controller.restart().resume();
        assertTrue(settings.isReminderOn() && reminder.isChecked());

        ShadowAlarmManager alarms = shadowOf(config.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // This compares minutes of the day: 21 * 60 + 30 = 1290, so the alarm must fall at 21:30
        // local time whatever its date.
        assertEquals(21 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // INTERVAL_DAY as the repeat interval makes the reminder daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Firing the alarm by hand runs its pending intent, which must post one notification on an
        // existing channel.
        alarms.fireAlarm(alarm);
        Ui.idle(0);
        NotificationManager manager = config.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(config.getString(R.string.alarm_message), notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        // A pending intent built from several intents opens the last one, so that is the one that
        // must target InputActivity.
        assertEquals(InputActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());

        reminder.performClick();
        assertFalse(settings.isReminderOn());
        // Turning the reminder off cancels the scheduled alarm as well as the setting.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // This second stop, with no child screen open, leaves the screen finishing.
        controller.pause().stop();
        assertTrue(config.isFinishing());
    }

    @Test
    public void notesAreSharedThroughTheProviderAndReadBack() throws Exception {
        NoteStore notes = NoteStore.getInstance(app);
        Note note = new Note();
        note.time = 1700000000000L;
        note.text = "walked 5 km";
        notes.addNote(note);
        notes.save(app);
        // These bytes are what notes.save wrote, and the provider must later serve exactly the
        // same bytes.
        File noteFile = new File(app.getFilesDir(), "note2_a.dat");
        byte[] saved = Files.readAllBytes(noteFile.toPath());

        ActivityController<ConfigActivity> controller = openFromInput();
        ConfigActivity config = controller.get();
        Intent share = Ui.press(config, R.string.config_write_notes);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share URI maps the same file name into the FileProvider's export path.
        assertEquals("content://jp.belrovan.simpleweight.fileprovider/export/note2_a.dat", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(saved, in.readAllBytes());
        }
        controller.pause().stop();
        assertFalse(config.isFinishing());
        // The share result is delivered before restart, as on a real return from the share sheet.
        shadowOf(config).receiveResult(share, Activity.RESULT_OK, null);
        controller.restart().resume();
        Intent addOn = Ui.press(config, R.string.config_add_on);
        assertEquals(AddOnDetailsActivity.class.getName(), addOn.getComponent().getClassName());
        // Cancelling the add-on screen must leave the settings screen open.
        Ui.returnFrom(controller, addOn, Activity.RESULT_CANCELED, null);
        assertFalse(config.isFinishing());

        // Deleting the file and reloading empties the store, so any note read afterwards can only
        // have come from the import.
        assertTrue(noteFile.delete());
        notes.reload(app);
        assertTrue(notes.getNotes().isEmpty());
        Intent pick = Ui.press(config, R.string.config_read_notes);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returning the shared URI as the picked file copies it back, which the toast and the
        // restored note text confirm.
        shadowOf(config).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("Copied Note File Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("walked 5 km", notes.getNotes().get(0).text);
    }
}
