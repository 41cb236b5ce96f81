/*
 * Asks for the stored four-digit passcode one digit at a time and finishes with RESULT_OK when it
 * matches. Digit buttons call numButtonPressed, and enteredCode adds each digit at digitPlace,
 * which steps down from 1000 to 1. The fourth digit runs checkPasscode, which on a mismatch plays
 * a sound, shows a message and calls resetInput. A hidden pair of wrong entries reveals
 * actionButton. The reset path runs from forgotPasscodeButtonPressed through a GET_ACCOUNTS
 * request (101) and an account chooser (100) to requestDriveBackup, whose PasscodeUtils callbacks
 * update actionButton on the UI thread.
 */
package jp.belrovan.simpleweight.lock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import app.measure.PasscodeUtils;
import app.measure.Region;
import app.measure.SpeechBubble;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.common.view.MessageView;
import jp.belrovan.simpleweight.help.HelpActivity;

public class UnlockActivity
        extends Activity
        implements MessageView.MessageViewListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private ImageView onesDigit;
    private ImageView tensDigit;
    private ImageView hundredsDigit;
    private ImageView thousandsDigit;
    private View onesCursor;
    private View tensCursor;
    private View hundredsCursor;
    private View thousandsCursor;
    private Button actionButton;
    private AppSettings settings;
    /**
     * Sum of the digits entered so far, each multiplied by its place value.
     */
    private int enteredCode;
    /**
     * Place value of the next digit: 1000, 100, 10 or 1; it stays 1 after the fourth digit until
     * resetInput runs.
     */
    private int digitPlace;
    private SoundPool soundPool;
    private int digitSound;
    private int errorSound;

    private MessageView messageView;

    /**
     * True after a wrong entry of 3333; the next wrong entry decides whether actionButton is
     * revealed.
     */
    private boolean retryPending;

    /**
     * Hides all four digit images, zeroes the code and puts the cursor back on the thousands
     * place. Returns true when at least one digit had been entered, because only then is
     * digitPlace below 1000; numButtonPressed plays the clear sound only in that case.
     */
    private boolean resetInput() {

        boolean changed = digitPlace != 1000;
        thousandsDigit.setVisibility(View.INVISIBLE);
        hundredsDigit.setVisibility(View.INVISIBLE);
        tensDigit.setVisibility(View.INVISIBLE);
        onesDigit.setVisibility(View.INVISIBLE);

        digitPlace = 1000;
        enteredCode = 0;
        thousandsCursor.setSelected(true);
        hundredsCursor.setSelected(false);
        tensCursor.setSelected(false);
        onesCursor.setSelected(false);

        return changed;
    }

    private void showDriveSuccess(Activity self) {
        actionButton.setText(R.string.btn_passcode_reset_drive_sent);
        PasscodeUtils.showResetSentDialog(self);
    }

    private void showDriveFailure(Activity self) {
        actionButton.setText(R.string.btn_passcode_reset_drive_sent2);
        PasscodeUtils.showResetErrorDialog(self);
    }

    /**
     * The callbacks handed to PasscodeUtils pass through runOnUiThread, so the button and dialog
     * changes run on the UI thread whichever thread calls them.
     */
    private void onDriveFailure(Activity activity) {
        runOnUiThread(() -> showDriveFailure(activity));
    }

    private void onDriveSuccess(Activity activity) {
        runOnUiThread(() -> showDriveSuccess(activity));
    }

    /**
     * Returns silently when no account name is available. Otherwise it stores the request time
     * before sending and passes the same timestamp to PasscodeUtils. It disables actionButton so
     * that a second request cannot start; the success and failure paths change only the button's
     * text, so it stays disabled.
     */
    private void requestDriveBackup() {
        String accountName = PasscodeUtils.getGoogleAccountName(this.getApplicationContext());
        if (accountName == null) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        settings.setPasscodeResetRequestTime(timestamp);
        actionButton.setEnabled(false);
        actionButton.setText(R.string.btn_passcode_reset_drive_sending);

        PasscodeUtils.sendResetRequest(accountName, timestamp,
                () -> onDriveSuccess(this),
                () -> onDriveFailure(this));
    }

    /**
     * Empty click handler for the OK button; the dialog closes on its own when a button is
     * pressed.
     */
    private static void dismissDialog(DialogInterface dialog, int button) { }

    private void showNoAccountDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_default)
                .setMessage(R.string.dialog_err_no_account)
                .setPositiveButton("OK", UnlockActivity::dismissDialog)
                .create().show();
    }

    private void onResetConfirmed(DialogInterface dialog, int button) {
        requestDriveBackup();
    }

    private void bindViews() {

        thousandsCursor = findViewById(R.id.passcodeCursorThousands);
        hundredsCursor = findViewById(R.id.passcodeCursorHundreds);
        tensCursor = findViewById(R.id.passcodeCursorTens);
        onesCursor = findViewById(R.id.passcodeCursorOnes);
        thousandsDigit = findViewById(R.id.passcodeDigitThousands);
        hundredsDigit = findViewById(R.id.passcodeDigitHundreds);
        tensDigit = findViewById(R.id.passcodeDigitTens);
        onesDigit = findViewById(R.id.passcodeDigitOnes);
        actionButton = findViewById(R.id.buttonPasscodeAction);
        messageView = findViewById(R.id.messageView);
        messageView.listener = this;
    }

    /**
     * A match finishes the screen and sets the stored reset request time to 0. The real passcode
     * is tested first, so the hidden sequence only counts entries that are wrong.
     */
    private void checkPasscode() {
        if (settings.getPassCode() == enteredCode) {
            finishWithSuccess();
            settings.setPasscodeResetRequestTime(0);
        } else {
            // Entering 3333 and then 8787 reveals the passcode reset button.
            if (!retryPending) {
                if (enteredCode == 3333) {
                    retryPending = true;
                }
            } else {
                // Any wrong entry after 3333 other than 8787 clears the flag, so the two codes
                // must be consecutive attempts; a second 3333 also clears it rather than arming it
                // again.
                if (enteredCode == 8787) {
                    actionButton.setEnabled(true);
                    actionButton.setText(R.string.btn_passcode_reset_enter_code);
                    actionButton.setVisibility(View.VISIBLE);
                    retryPending = false;
                } else {
                    retryPending = false;
                }
            }
            if (settings.isSoundOn())
                soundPool.play(errorSound, 1, 1, 0, 0, 1.0f);
            SpeechBubble message = new SpeechBubble();
            message.expression = SpeechBubble.BubbleExpression.Sweat;
            message.text = getString(R.string.msg_passcode_wrong);
            message.durationMillis = 2000;
            messageView.showMessage(message);
            resetInput();
        }
    }

    private void finishWithSuccess() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
        overridePendingTransition(R.anim.dissolve_out, R.anim.dissolve_in);
    }

    @Override
    public void onTimeSelected(long time) {
        // ignore this.
    }

    @Override
    public void onMessageShown(SpeechBubble message) {
        // ignore this.
    }

    /**
     * Without an account name, the GET_ACCOUNTS permission is requested with code 101 and handling
     * continues in onRequestPermissionsResult. With one, a confirm dialog opens whose positive
     * button reaches requestDriveBackup.
     */
    public void forgotPasscodeButtonPressed(View v) {
        String accountName = PasscodeUtils.getGoogleAccountName(this.getApplicationContext());

        if (accountName == null) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    101);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_passcode_reset_confirm)
                    .setMessage(R.string.dialog_passcode_reset_confirm_message)
                    .setNegativeButton(R.string.btn_reset_cancel, null)
                    .setPositiveButton(R.string.btn_reset_confirm, this::onResetConfirmed)
                    .create().show();
        }
    }

    public void helpButtonPressed(View v) {
        onCloseClicked();
    }

    /**
     * The tag holds the button's value as a decimal string, and the value 710 clears the entry
     * instead of adding a digit. Otherwise the digit is added at the current place, its image is
     * shown and the cursor moves one place right. For example, pressing 4, 0, 7 and 1 adds 4000,
     * 0, 70 and 1, giving 4071.
     */
    public void numButtonPressed(View v) {
        final int digit;
        String tagStr = (String) v.getTag();
        if (tagStr != null) {
            digit = Integer.parseInt(tagStr);
        } else {
            digit = -1;
        }

        if (digit == 710) {
            if (resetInput()) {
                if (settings.isSoundOn())
                    soundPool.play(errorSound, 1, 1, 0, 0, 1.0f);
            }
        } else {
            enteredCode += digit * digitPlace;
            if (settings.isSoundOn())
                soundPool.play(digitSound, 1, 1, 0, 0, 1.0f);

            // The ones case selects no next cursor because the entry is then complete.
            switch (digitPlace) {
                case 1:
                    onesDigit.setVisibility(View.VISIBLE);
                    onesCursor.setSelected(false);
                    break;
                case 10:
                    tensDigit.setVisibility(View.VISIBLE);
                    tensCursor.setSelected(false);
                    onesCursor.setSelected(true);
                    break;
                case 100:
                    hundredsDigit.setVisibility(View.VISIBLE);
                    hundredsCursor.setSelected(false);
                    tensCursor.setSelected(true);
                    break;
                case 1000:
                    thousandsDigit.setVisibility(View.VISIBLE);
                    thousandsCursor.setSelected(false);
                    hundredsCursor.setSelected(true);
                    break;
            }
            // After the ones digit the code is checked; digitPlace stays 1, and checkPasscode
            // resets the entry on a mismatch.
            if (digitPlace == 1) {
                checkPasscode();
            } else {
                digitPlace /= 10;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the account chooser started after the permission is granted; on RESULT_OK,
        // requestDriveBackup looks up the account name again and returns if there is still none.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            requestDriveBackup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);
        settings = AppSettings.getInstance(this);

        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        digitSound = soundPool.load(this, R.raw.pop1, 1);
        errorSound = soundPool.load(this, R.raw.ok, 1);

        bindViews();

        SpeechBubble message = new SpeechBubble();
        message.text = getString(R.string.msg_unlock_prompt);
        ArrayList<SpeechBubble> messageList = new ArrayList<>();
        messageList.add(message);
        messageView.setMessageList(messageList);
        // bindViews must run first because resetInput uses the cursor and digit views; this call
        // selects the thousands cursor for the first digit.
        resetInput();
    }

    @Override
    protected void onDestroy() {
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // grantResult stays PERMISSION_DENIED if GET_ACCOUNTS is missing from the results.
                int grantResult = PackageManager.PERMISSION_DENIED;

                // Finds GET_ACCOUNTS by name rather than by position; the length check covers a
                // results array shorter than the permissions array.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                        if (i < grantResults.length)
                            grantResult = grantResults[i];
                        break;
                    }
                }

                // When granted, an account chooser is built from GoogleAccountCredential with the
                // Drive file scope and started with code 100; when denied, a dialog reports that
                // no account is available.
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = GoogleAccountCredential.usingOAuth2(this,
                            Collections.singleton("https://www.googleapis.com/auth/drive.file"))
                            .newChooseAccountIntent();
                    startActivityForResult(intent, 100);
                } else {
                    showNoAccountDialog();
                }
                return;
            }
        }
    }

    @Override
    public void onCloseClicked() {
        // Help is started with startActivity, so no result comes back from it to onActivityResult.
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("HELP_MODE", 3);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_in, R.anim.dissolve_out);
    }

    @Override
    public void onPreviewDataChanged(Region preview) {
        // ignore this.
    }
}
