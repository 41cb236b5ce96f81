/*
 * Lets the user choose a four-digit passcode on four number pickers and returns it to the calling
 * activity. A nonzero value needs two OK presses. The first press switches to a confirm state that
 * shows the code as text and fades the keypad out. The second press finishes with RESULT_OK and
 * the code in the PASSCODE extra. Cancel leaves the confirm state, or cancels the screen when not
 * confirming. Stopping the activity finishes it with result 444 unless the help screen, started
 * with request code 400, is in front.
 */
package jp.belrovan.simpleweight.lock;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.measure.Region;
import app.measure.SpeechBubble;

import app.settings.AppSettings;

import java.util.Locale;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.common.view.MessageView;
import jp.belrovan.simpleweight.help.HelpActivity;

public class LockActivity
        extends Activity
        implements MessageView.MessageViewListener {

    private MessageView messageView;
    private View keypadView;
    private NumberPicker onesPicker;
    private NumberPicker tensPicker;
    private NumberPicker hundredsPicker;
    private NumberPicker thousandsPicker;
    private TextView codeText;

    /**
     * True between the first and second OK press; okButtonPressed and cancelButtonPressed both
     * branch on it.
     */
    private boolean confirming;
    private SoundPool soundPool;
    private int okSoundId;
    private AppSettings settings;

    /**
     * Set while the help screen is in front so that onStop does not finish this activity; cleared
     * when help returns its result.
     */
    private boolean helpOpened;

    /**
     * Weights each picker by its place, so thousands 1, hundreds 2, tens 3 and ones 4 give 1234;
     * bindViews limits every picker to 0–9, so the result is within 0–9999.
     */
    private int readPasscode() {
        return onesPicker.getValue()
                + tensPicker.getValue() * 10
                + hundredsPicker.getValue() * 100
                + thousandsPicker.getValue() * 1000;
    }

    private void showEnterPrompt() {
        SpeechBubble message = new SpeechBubble();
        message.text = getString(R.string.msg_enter_passcode);
        messageView.displayMessage(message);
    }

    private void bindViews() {
        messageView = findViewById(R.id.messageView);
        messageView.listener = this;
        keypadView = findViewById(R.id.passcodeKeypadView);
        onesPicker = findViewById(R.id.pickerOnes);
        tensPicker = findViewById(R.id.pickerTens);
        hundredsPicker = findViewById(R.id.pickerHundreds);
        thousandsPicker = findViewById(R.id.pickerThousands);
        onesPicker.setMaxValue(9);
        onesPicker.setMinValue(0);
        tensPicker.setMaxValue(9);
        tensPicker.setMinValue(0);
        hundredsPicker.setMaxValue(9);
        hundredsPicker.setMinValue(0);
        thousandsPicker.setMaxValue(9);
        thousandsPicker.setMinValue(0);
        codeText = findViewById(R.id.passcodeText);
    }

    public void cancelButtonPressed(View v) {

        // In the confirm state cancel only goes back to the keypad, fading the code text out and
        // the keypad in; the pickers keep their digits.
        if (confirming) {
            confirming = false;
            codeText.animate().alpha(0f).setDuration(200);
            keypadView.animate().alpha(1f).setDuration(200);
        } else {
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
            overridePendingTransition(R.anim.dissolve_out, R.anim.dissolve_in);
        }
    }

    public void okButtonPressed(View v) {
        int passcode = readPasscode();
        // A code of all zeros is not accepted: the OK sound plays when sound is on, a message is
        // shown, and the confirm state is left as it was.
        if (passcode == 0) {
            if (settings.isSoundOn())
                soundPool.play(okSoundId, 1, 1, 0, 0, 1.0f);
            SpeechBubble message = new SpeechBubble();
            message.text = getString(R.string.msg_shall_we_go);
            messageView.displayMessage(message);
        } else {
            // The second press reads the pickers again, so the extra carries whatever they hold at
            // this moment.
            if (confirming) {
                Intent data = new Intent();
                data.putExtra("PASSCODE", passcode);
                this.setResult(Activity.RESULT_OK, data);
                this.finish();
                overridePendingTransition(R.anim.dissolve_out, R.anim.dissolve_in);
            } else {
                SpeechBubble message = new SpeechBubble();
                message.text = getString(R.string.msg_confirm_passcode);
                messageView.displayMessage(message);
                confirming = true;
                // %04d keeps leading zeros, so 42 shows as 0042, and Locale.US keeps the digits
                // ASCII.
                codeText.setText(String.format(Locale.US, "%04d", readPasscode()));
                codeText.animate().alpha(1f).setDuration(200);
                keypadView.animate().alpha(0f).setDuration(200);
            }
        }
    }

    public void helpButtonPressed(View v) {
        onCloseClicked();
    }

    @Override
    public void onTimeSelected(long time) {
        // ignore this.
    }

    @Override
    public void onMessageShown(SpeechBubble message) {
        // ignore this.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 400 is the request code onCloseClicked uses for help; a 4444 result from it ends this
        // screen with 444, the same result onStop uses.
        if (requestCode == 400) {
            if (resultCode == 4444) {
                setResult(444);
                finish();
            }
            helpOpened = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        bindViews();
        showEnterPrompt();

        settings = AppSettings.getInstance(this);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        okSoundId = soundPool.load(this, R.raw.ok, 1);

        // The code text starts transparent but visible so that the confirm step can fade it in
        // with an alpha animation.
        codeText.setAlpha(0f);
        codeText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        soundPool.release();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop while help is not in front, such as switching to another app, finishes the
        // screen with 444 instead of leaving it in the background.
        if (!helpOpened) {
            setResult(444);
            finish();
        }
    }

    @Override
    public void onCloseClicked() {
        helpOpened = true;
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("HELP_MODE", 3);
        startActivityForResult(intent, 400);
        overridePendingTransition(R.anim.slide_up_in, R.anim.dissolve_out);
    }

    @Override
    public void onPreviewDataChanged(Region preview) {
        // ignore this.
    }
}
