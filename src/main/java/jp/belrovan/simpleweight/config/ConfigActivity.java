/*
 * Runs the settings screen. Its toggles cover body fat, women's notes, passcode, sound, saving the
 * graph range and a daily reminder, and slide-in panels set height, target weight and a reference
 * date, all stored through AppSettings. A panel button slides one input in and the main panel out;
 * okButtonPressed then validates, saves and slides back, or, from the main panel, returns
 * NEW_PASSCODE_SET to the caller. Each child screen sets a pending flag before launch,
 * onActivityResult clears it, and onStop finishes the activity whenever none is set. The reminder
 * is an inexact daily alarm that AlarmReceiver turns into a notification.
 */
package jp.belrovan.simpleweight.config;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.measure.DateUtils;
import app.measure.SpeechBubble;
import app.measure.Region;

import app.settings.AppSettings;

import app.settings.DatePickerLayout;

import app.notes.NoteStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.addon.AddOnDetailsActivity;
import jp.belrovan.simpleweight.common.view.MessageView;
import jp.belrovan.simpleweight.help.HelpActivity;
import jp.belrovan.simpleweight.lock.LockActivity;

public class ConfigActivity extends Activity implements CompoundButton.OnCheckedChangeListener, ViewTreeObserver.OnGlobalLayoutListener, MessageView.MessageViewListener {

  /**
   * Normal shows the main panel; each other value names the slide-in panel currently on screen,
   * and okButtonPressed branches on it.
   */
  public enum ConfigMode {
    Normal, Height, TargetWeight, ReferenceDate
  }

  protected AppSettings settings;
  protected ConfigMode mode;

  protected ViewGroup inputContainer;
  protected ViewGroup buttonContainer;
  protected View mainPanel;
  protected NumberInputView heightInput;
  protected NumberInputView targetWeightInput;
  protected DatePickerLayout referenceDatePicker;
  protected MessageView messageView;
  /**
   * Becomes true only once the lock screen returns a non-zero passcode, and is reported to the
   * caller as NEW_PASSCODE_SET.
   */
  protected boolean passcodeSet;

  private TextView heightText;
  private TextView weightText;
  private TextView referenceDateText;
  private Switch bodyFatSwitch;
  private Switch womenNoteSwitch;
  private Switch passcodeSwitch;
  private Switch soundSwitch;
  private Switch saveLastGraphRangeSwitch;
  private Switch reminderSwitch;
  /**
   * Each pending flag marks a child screen or picker launched from here, so that onStop does not
   * finish this activity while it is covered.
   */
  private boolean lockPending;
  private boolean helpPending;
  private boolean readPending;
  private boolean remindPending;
  private boolean sharePending;
  private boolean addOnPending;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 画面表示
    setContentView(R.layout.config_activity);

    // 設定の取得
    settings = AppSettings.getInstance(this);
    // Starts on the main panel so that okButtonPressed first takes its default branch.
    mode = ConfigMode.Normal;

    bindViews();
    // Switch states are set before the listeners are attached, so this first pass writes nothing
    // back to the settings.
    refreshSummary();

    // ボタンリスナーを設定
    bodyFatSwitch.setOnCheckedChangeListener(this);
    womenNoteSwitch.setOnCheckedChangeListener(this);
    passcodeSwitch.setOnCheckedChangeListener(this);
    soundSwitch.setOnCheckedChangeListener(this);
    saveLastGraphRangeSwitch.setOnCheckedChangeListener(this);
    reminderSwitch.setOnCheckedChangeListener(this);

    updateMessages();

    ((ViewGroup) messageView.getParent()).getViewTreeObserver().addOnGlobalLayoutListener(this);
  }


  @Override
  protected void onDestroy() {
    // Both number inputs hold sounds that are released here, before the activity goes away.
    heightInput.releaseSounds();
    targetWeightInput.releaseSounds();
    super.onDestroy();
  }

  @Override
  public void onGlobalLayout() {
    // While the lock screen is pending the listener stays registered, so the panels get positioned
    // on a later layout instead.
    if (lockPending) {
      return;
    }

    // Moving each panel right by its own width and making it transparent hides it off-screen,
    // ready for the slide-in animations; this needs measured widths, which exist only after
    // layout.
    heightInput.setTranslationX(heightInput.getWidth());
    heightInput.setAlpha(0);
    targetWeightInput.setTranslationX(targetWeightInput.getWidth());
    targetWeightInput.setAlpha(0);
    referenceDatePicker.setTranslationX(referenceDatePicker.getWidth());
    referenceDatePicker.setAlpha(0);

    ((ViewGroup) messageView.getParent()).getViewTreeObserver().removeOnGlobalLayoutListener(this);
  }

  @Override
  public void onPreviewDataChanged(Region region) {

  }

  @Override
  public void onTimeSelected(long time) {

  }

  @Override
  public void onMessageShown(SpeechBubble bubble) {

  }

  @Override
  public void onCloseClicked() {
    // Marked pending so that onStop does not finish this screen while help covers it.
    helpPending = true;
    Intent intent = new Intent(this, HelpActivity.class);
    intent.putExtra("HELP_MODE", 5);
    this.startActivityForResult(intent, 400);
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Leaving the screen by any other route, for example pressing home, closes it, so it is never
    // left in the back stack behind another app.
    if (!lockPending && !helpPending && !readPending && !remindPending && !sharePending && !addOnPending) {
      finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request codes: 0 is the lock screen, 400 help, 300 file pick, 200 share, 500 reminder time,
    // 600 add-on details.
    if (requestCode == 0) {
      // A result of 0 from the lock screen counts as no passcode, and unchecking the switch fires
      // onCheckedChanged, which stores 0 and clears passcodeSet.
      lockPending = false;
      // ロックの設定を保存
      if (resultCode == RESULT_OK) {
        int passCode = data.getIntExtra("PASSCODE", 0);
        settings.setPassCode(passCode);
        if (passCode == 0) {
          passcodeSwitch.setChecked(false);
        } else {
          passcodeSet = true;
        }
      } else {
        passcodeSwitch.setChecked(false);
        // Result codes 444, 4444 and 555 from the child screens also finish this activity.
        if (resultCode == 444) {
          finish();
        }
      }
    } else if (requestCode == 400) {
      if (resultCode == 4444) {
        finish();
      }
      helpPending = false;
    } else if (requestCode == 300) {
      readPending = false;
      if (data != null) {
        Uri uri = data.getData();
        Log.i("ConfigActivity", "Uri: " + uri.toString());
        importNoteFile(uri);
      }
    } else if (requestCode == 200) {
      sharePending = false;
      if (resultCode == RESULT_OK) {
        Toast.makeText(this, "Written successfully", Toast.LENGTH_SHORT).show();
      } else if (resultCode == RESULT_CANCELED) {
        Toast.makeText(this, "Canceled", Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, "Failed to write", Toast.LENGTH_SHORT).show();
      }
    } else if (requestCode == 500) {
      remindPending = false;
      if (resultCode == RESULT_OK) {
        // Missing extras default to midnight (0:00); the switch is already checked by the user, so
        // setChecked(true) fires no event.
        scheduleDailyReminder(data.getIntExtra("hour", 0), data.getIntExtra("minute", 0));
        settings.setReminderOn(true);

        reminderSwitch.setChecked(true);
      } else {
        // cancelReminder unchecks the switch, which re-enters onCheckedChanged and calls
        // cancelReminder a second time; that call's setChecked(false) changes nothing, so it stops
        // there.
        cancelReminder();
        if (resultCode == 555) {
          finish();
        }
      }
    } else if (requestCode == 600) {
      addOnPending = false;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (buttonView.getId()) {
      case R.id.config_pref1 : {
        settings.setBodyFatOn(isChecked);
        break;
      }
      case R.id.config_pref2 : {
        settings.setWomenNoteOn(isChecked);
        break;
      }
      case R.id.config_pref3 : {
        // Checking with no stored passcode asks for one first; unchecking, or checking while a
        // passcode is already stored, clears it.
        if (isChecked && settings.getPassCode() == 0) {
          startActivityForResult(new Intent(this, LockActivity.class), 0);
          overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
          lockPending = true;
        }

        else {
          settings.setPassCode(0);
          passcodeSet = false;
        }
        break;
      }
      case R.id.config_pref4 : {
        settings.setSoundOn(isChecked);
        break;
      }
      case R.id.config_pref5 : {
        settings.setSaveLastGraphRangeOn(isChecked);
        break;
      }
      case R.id.config_remind : {
        // Checking opens the time picker, and the alarm is only scheduled when that picker returns
        // RESULT_OK with a time.
        if (isChecked) {
          startActivityForResult(new Intent(this, RemindActivity.class), 500);
          overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
          remindPending = true;
        } else {
          cancelReminder();
        }
        break;
      }
    }
  }

  public void heightButtonPressed(View view) {
    // The panel slides from its off-screen offset back to 0 while the main panel moves left by its
    // width and fades, over 300 ms; okButtonPressed reverses both.
    heightInput.animate().setDuration(300).translationX(0)
        .alpha(1);
    mainPanel.animate().setDuration(300).translationXBy(-mainPanel.getWidth())
        .alpha(0);

    mode = ConfigMode.Height;
    updateModeMessage();
  }

  public void targetWeightButtonPressed(View view) {
    targetWeightInput.animate().setDuration(300).translationX(0)
        .alpha(1);
    mainPanel.animate().setDuration(300).translationXBy(-mainPanel.getWidth())
        .alpha(0);

    mode = ConfigMode.TargetWeight;
    updateModeMessage();
  }

  public void referenceDateButtonPressed(View view) {
    referenceDatePicker.animate().setDuration(300).translationX(0)
        .alpha(1);
    mainPanel.animate().setDuration(300).translationXBy(-mainPanel.getWidth())
        .alpha(0);

    mode = ConfigMode.ReferenceDate;
    updateModeMessage();
  }

  public void readFromExternalStorageButtonPressed(View view) {
    readPending = true;
    // The chosen document comes back as request 300 and is copied over the note file by
    // importNoteFile.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    startActivityForResult(intent, 300);
  }

  public void addOnButtonPressed(View view) {
    addOnPending = true;
    startActivityForResult(new Intent(this, AddOnDetailsActivity.class), 600);
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  public void writeToExternalStorageButtonPressed(View view) {
    try {
      // The note file is copied into the cache first, and the share intent exposes that copy
      // through the FileProvider authority rather than the original.
      File file = new File(getFilesDir(), "note2_a.dat");
      Uri uri = FileProvider.getUriForFile(this, "jp.belrovan.simpleweight.fileprovider", copyFileToCache(file, "note2_a.dat"));
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.setType("text/csv");
      sharePending = true;
      // sharePending is set before launch so that onStop keeps this screen open while the share
      // sheet covers it.
      startActivityForResult(intent, 200);
    } catch (IOException e) {
      Log.d("ConfigActivity", "Failed to copy files to cache dir. " + e.toString());
      Toast.makeText(this, "Failed to write", Toast.LENGTH_SHORT).show();
    }
  }

  public void okButtonPressed(View view) {
    switch (mode) {
      case Height:
      case TargetWeight: {
        NumberInputView input = mode == ConfigMode.Height ? heightInput : targetWeightInput;
        int value = input.getValue();
        // An out-of-range value leaves the panel open in the same mode, with a warning bubble and
        // a reset input.
        if (!isValueInRange(mode, value)) {
          showInvalidValueMessage(mode);
          return;
        }

        if (mode == ConfigMode.Height) {
          settings.setUserHeight(value);
          settings.setHeightUnit(input.getSelectedUnit());
        } else if (mode == ConfigMode.TargetWeight) {
          settings.setUserTargetWeight(value);
          settings.setWeightUnit(input.getSelectedUnit());
        }
        // The accepted value becomes the input's new initial value before the panel slides back
        // out.
        input.setInitialValue(value);

        input.animate().setDuration(300).translationX(input.getWidth())
            .alpha(0);
        mainPanel.animate().setDuration(300).translationX(0)
            .alpha(1);

        mode = ConfigMode.Normal;
        input.setCanReset(true);
        refreshSummary();
        updateModeMessage();
        break;
      }

      case ReferenceDate: {
        settings.setReferenceDate(referenceDatePicker.getSelectedDate());

        int width = referenceDatePicker.getWidth();
        referenceDatePicker.animate().setDuration(300).translationX(width)
            .alpha(0);
        mainPanel.animate().setDuration(300).translationX(0)
            .alpha(1);

        mode = ConfigMode.Normal;
        refreshSummary();
        updateModeMessage();
        break;
      }
      // Normal mode: OK closes the screen and tells the caller whether a new passcode was set.
      default: {
        Intent intent = new Intent();
        intent.putExtra("NEW_PASSCODE_SET", passcodeSet);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.fade_out, R.anim.back_out);
      }
    }
  }

  protected boolean isValueInRange(ConfigMode mode, int value) {
    if (mode == ConfigMode.Height) {
      // Height uses the same scale that refreshSummary divides by 304.8 for feet, so it is in
      // millimetres; 500 to 3000 means 0.5 m to 3 m.
      return 500 <= value && value <= 3000;
    } else if (mode == ConfigMode.TargetWeight) {
      // Target weight is in grams, since refreshSummary divides by 1000 and then by 0.45359236 kg
      // per pound; 10000 to 300000 means 10 kg to 300 kg.
      return 10000 <= value && value <= 300000;
    }
    // Any other mode never has a value to check, so it is rejected.
    return false;
  }

  protected void updateMessages() {
    messageView.setMessageList(ConfigOptions.getSummaryItems(getResources()));
  }

  protected void refreshSummary() {
    // height
    if (settings.getHeightUnit().equals("ft")) {
      // Converts millimetres to feet, for example 1700 / 304.8 ≈ 5.58, which is passed to
      // formatFeetInches.
      heightText.setText(AppSettings.formatFeetInches(settings.getUserHeight() / 304.8f));
    } else {
      // Dividing by 10 shows the value in the stored unit, for example 1700 becomes 170 followed
      // by the unit.
      heightText.setText(settings.formatDecimal(settings.getUserHeight() / 10f) + " " + settings.getHeightUnit());
    }

    // weight
    float w = settings.getUserTargetWeight() / 1000f / (settings.isWeightUnitPounds() ? 0.45359236f : 1f);
    // For example, 70000 grams gives 70 in kilograms, or 70 / 0.45359236 ≈ 154.3 in pounds.
    weightText.setText(settings.formatDecimal(w) + " " + settings.getWeightUnit());

    // A reference date of 0 means the current date is used, so it is shown as such instead of
    // being formatted.
    if (settings.getReferenceDate() == 0) {
      referenceDateText.setText(R.string.current_date);
    } else {
      referenceDateText.setText(DateUtils.formatRelativeDate(new Date(settings.getReferenceDate()), getResources()));
    }

    // setChecked only notifies listeners when the state actually changes, and these states come
    // from the settings, so re-running this after OK normally writes nothing back.
    bodyFatSwitch.setChecked(settings.isBodyFatOn());
    womenNoteSwitch.setChecked(settings.isWomenNoteOn());
    passcodeSwitch.setChecked(settings.getPassCode() != 0);
    soundSwitch.setChecked(settings.isSoundOn());
    saveLastGraphRangeSwitch.setChecked(settings.isSaveLastGraphRangeOn());

    reminderSwitch.setChecked(settings.isReminderOn());
  }

  protected void showInvalidValueMessage(ConfigMode mode) {
    SpeechBubble bubble = new SpeechBubble();
    // Stays null for any mode other than height or target weight, in which case only the bubble is
    // shown.
    NumberInputView input = null;
    if (mode == ConfigMode.Height) {
      bubble.text = getString(R.string.invalid_height);
      input = heightInput;
    } else if (mode == ConfigMode.TargetWeight) {
      bubble.text = getString(R.string.invalid_target_weight);
      input = targetWeightInput;
    }

    bubble.expression = SpeechBubble.BubbleExpression.Question;
    // The bubble is a question-style message shown for 3000 ms.
    bubble.durationMillis = 3000;

    messageView.showMessageDelayed(bubble);

    if (input != null) {
      input.resetValue(true);
    }
  }

  private void updateModeMessage() {
    switch (mode) {
      case Normal: {
        // Going back to Normal restores the same summary list that updateMessages sets in
        // onCreate.
        messageView.setMessageList(ConfigOptions.getSummaryItems(getResources()));
        break;
      }
      case Height: {
        SpeechBubble bubble = new SpeechBubble();
        bubble.text = getString(R.string.input_height);
        messageView.showMessage(bubble);
        break;
      }
      case TargetWeight: {
        SpeechBubble bubble = new SpeechBubble();
        bubble.text = getString(R.string.input_target_weight);
        messageView.showMessage(bubble);
        break;
      }
      case ReferenceDate: {
        SpeechBubble bubble = new SpeechBubble();
        bubble.text = getString(R.string.message_reference_date);
        messageView.showMessage(bubble);
        break;
      }
    }
  }

  private void bindViews() {
    mainPanel = findViewById(R.id.config_main_panel);
    inputContainer = findViewById(R.id.config_input_container);
    // The three panels are built in code and added to the container in this order, so the height
    // input is drawn above the target-weight input and the date picker sits on top.
    targetWeightInput = new NumberInputView(this);
    targetWeightInput.setInputMode(NumberInputView.InputMode.TargetWeight);
    inputContainer.addView(targetWeightInput);
    heightInput = new NumberInputView(this);
    heightInput.setInputMode(NumberInputView.InputMode.Height);
    inputContainer.addView(heightInput);
    referenceDatePicker = new DatePickerLayout(this);
    inputContainer.addView(referenceDatePicker);

    messageView = findViewById(R.id.config_message);
    // Registers this activity for the bubble callbacks, including the close click that opens help.
    messageView.listener = this;
    heightText = findViewById(R.id.config_height_text);
    weightText = findViewById(R.id.config_weight_text);
    referenceDateText = findViewById(R.id.config_date_text);
    bodyFatSwitch = findViewById(R.id.config_pref1);
    womenNoteSwitch = findViewById(R.id.config_pref2);
    passcodeSwitch = findViewById(R.id.config_pref3);
    soundSwitch = findViewById(R.id.config_pref4);
    saveLastGraphRangeSwitch = findViewById(R.id.config_pref5);
    reminderSwitch = findViewById(R.id.config_remind);
    buttonContainer = findViewById(R.id.config_button_container);
  }

  private File copyFileToCache(File file, final String fileName) throws IOException {
    // The export folder in the cache is created on first use; if that fails it is only logged, and
    // the FileOutputStream below then throws IOException to the caller.
    File exportDir = new File(getCacheDir(), "export");
    if (!exportDir.exists()) {
      if (!exportDir.mkdirs()) {
        Log.w("ConfigActivity", "Failed to create export directory in " + exportDir.getPath());
      }
    }
    File dest = new File(exportDir, fileName);
    try (InputStream i = new FileInputStream(file); OutputStream o = new FileOutputStream(dest)) {
      byte[] buf = new byte[1024];
      int length;
      // The loop copies 1 KB at a time until read returns -1 at end of stream, and
      // try-with-resources closes both streams even on failure.
      while ((length = i.read(buf)) > 0) {
        o.write(buf, 0, length);
      }
    }

    return dest;
  }

  private void importNoteFile(Uri uri) {
    // The copy goes to a temp file that replaces note2_a.dat only once complete, so a failed copy
    // leaves the stored notes as they were.
    File file = new File(getFilesDir(), "note2_a.dat");
    File temp = new File(getCacheDir(), "tmp_import_note2_a.dat");
    String result;
    try (InputStream input = getContentResolver().openInputStream(uri);
        OutputStream output = new FileOutputStream(temp)) {
      byte[] buffer = new byte[1024];
      int length;
      // The document is streamed into the temp file in 1 KB chunks before the rename.
      while ((length = input.read(buffer)) > 0) {
        output.write(buffer, 0, length);
      }
      if (!temp.renameTo(file)) throw new IOException("Failed to replace " + file);
      result = "Copied Note File Successfully";
    } catch (Exception e) {
      e.printStackTrace();
      result = "Failed to copy note file";
    }
    // NoteStore is reloaded whether or not the copy succeeded, so it always matches the file now
    // on disk.
    NoteStore.getInstance(this).reload(this);
    Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
  }

  private void scheduleDailyReminder(int hour, int min) {
    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    Intent alarmIntent = new Intent(this, AlarmReceiver.class);
    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
    // Request code 100 plus the AlarmReceiver intent identify this alarm, and cancelReminder
    // builds the same pair to find it; scheduling again with an equal PendingIntent replaces the
    // earlier alarm.
    PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, 100, alarmIntent, pendingFlags);
    // This is today's date at the chosen time, or tomorrow's once that time has passed.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, min);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    // For example, choosing 20:30 at 21:00 moves the first alarm to 20:30 tomorrow, while choosing
    // it at 19:00 keeps today.
    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DATE, 1);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // The alarm repeats every 86,400,000 ms (one day), wakes the device, and may be delivered
      // somewhat later than the set time because it is inexact.
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 24 * 60 * 60 * 1000, alarmPendingIntent);
    } else {
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 24 * 60 * 60 * 1000, alarmPendingIntent);
    }
  }

  private void cancelReminder() {
    // The setting and the switch are turned off first, so they read as off even if the alarm
    // lookup below fails.
    settings.setReminderOn(false);
    reminderSwitch.setChecked(false);

    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    // FLAG_NO_CREATE finds the existing broadcast without creating a new one, and any exception
    // from cancel is logged instead of being thrown.
    int pendingFlags = PendingIntent.FLAG_NO_CREATE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
    // Look up the same broadcast that scheduleDailyReminder registered
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
        this, 100, new Intent(this, AlarmReceiver.class), pendingFlags);
    try {
      alarmManager.cancel(pendingIntent);
    } catch (Exception e) {
      Log.e("ConfigActivity", "AlarmManager update was not canceled. " + e);
    }
  }
}
