/*
 * Shows a 24-hour time picker for the reminder time. OK returns RESULT_OK with "hour" and "minute"
 * extras, and cancel returns RESULT_CANCELED; both close with a zoom animation. The close and help
 * actions open HelpActivity for result with request code 400. While help is open, helpOpen stops
 * onStop from finishing this screen. Otherwise, leaving the screen finishes it with result 555, as
 * does help returning 4444.
 */
package jp.belrovan.simpleweight.config;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import app.measure.Region;
import app.measure.SpeechBubble;

import app.settings.AppSettings;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.common.view.MessageView;
import jp.belrovan.simpleweight.help.HelpActivity;

/**
 * Displays a time picker to let the user set the reminder time.
 */
public class RemindActivity extends Activity implements MessageView.MessageViewListener {

    private AppSettings settings;
    private SoundPool soundPool;

    private MessageView messageView;
    private TimePicker timePicker;
    /**
     * Set just before help is launched and cleared when help returns.
     */
    private boolean helpOpen;

    /**
     * Binds resources to views.
     */
    private void bindViews() {
        this.messageView = findViewById(R.id.messageView);
        this.messageView.listener = this;
        this.timePicker = findViewById(R.id.timePicker);
        // With 24-hour view, getHour returns 0 to 23.
        this.timePicker.setIs24HourView(true);
    }

    /**
     * Sets the displayed message.
     */
    private void setMessage() {
        SpeechBubble bubble = new SpeechBubble();
        bubble.text = getString(R.string.message_input_reminder_time);

        this.messageView.displayMessage(bubble);
    }

    /**
     * Button handlers
     */
    public void cancelButtonPressed(final View v) {

        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
        this.overridePendingTransition(R.animator.zoom_expand, R.animator.zoom_push);
    }

    public void okButtonPressed(final View v) {

        Intent data = new Intent();
        // TimePicker.getHour and getMinute are available from API level 23.
        int hour = timePicker.getHour();
        int minute = timePicker.getMinute();
        data.putExtra("hour", hour);
        data.putExtra("minute", minute);

        this.setResult(Activity.RESULT_OK, data);
        this.finish();
        this.overridePendingTransition(R.animator.zoom_expand, R.animator.zoom_push);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_remind);

        bindViews();
        setMessage();

        // Get the settings object
        this.settings = AppSettings.getInstance(this);

        // Set up the sound player
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 400 is the request code used in onCloseClicked.
        if (requestCode == 400) {
            if (resultCode == 4444) {
                // Help returning 4444 closes this screen as well, passing 555 on to its caller.
                RemindActivity.this.setResult(555);
                RemindActivity.this.finish();
            }
            this.helpOpen = false;
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        // finish current activity if there is no other task like HelpActivity
        if (!this.helpOpen) {
            this.setResult(555);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        this.soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onTimeSelected(long timestamp) {
    }

    @Override
    public void onMessageShown(SpeechBubble message) {
    }

    @Override
    public void onCloseClicked() {
        // The flag must be set before launch, because starting help stops this activity and onStop
        // checks it.
        this.helpOpen = true;

        Intent helpIntent = new Intent(this, HelpActivity.class);
        helpIntent.putExtra("HELP_MODE", 3);
        startActivityForResult(helpIntent, 400);
        this.overridePendingTransition(R.animator.zoom_enter, R.animator.zoom_expand);
    }

    public void helpButtonPressed(View v) {
        // The help button takes the same path as the message view's close action.
        onCloseClicked();
    }

    @Override
    public void onPreviewDataChanged(Region selectedRegion) {
    }
}
