/*
 * Runs the first-run setup on top of ConfigActivity, moving the user from height entry to target
 * weight entry to a summary panel by sliding three panels sideways. onGlobalLayout places the
 * panels once: height on screen, weight one panel width to the right, summary two widths to the
 * right. okButtonPressed checks and stores each entered value, then calls showStep. showStep
 * animates the panels, sets mode and refreshes the message. targetWeightSet records that the
 * weight step is done, so confirming height again returns straight to the summary. Each step is
 * logged to Firebase Analytics, and some steps also to AppsFlyer.
 */
package jp.belrovan.simpleweight.config;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import jp.belrovan.simpleweight.R;

public class InitialConfigActivity extends ConfigActivity {

    private SoundPool soundPool;
    private int soundFinish;
    private int soundConfirm;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Becomes true once a target weight passes isValueInRange, and is never set back to false; it
     * picks where a height confirm leads and which way the summary panel slides in.
     */
    private boolean targetWeightSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The inherited button row stays hidden for the whole first-run flow.
        buttonContainer.setVisibility(View.GONE);

        // サウンド設定
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        // SoundPool loads these asynchronously; a play call made before loading finishes may be
        // silent.
        this.soundConfirm = soundPool.load(this, R.raw.popping1, 1);
        this.soundFinish = soundPool.load(this, R.raw.clearing, 1);

        View leftArrow = findViewById(R.id.leftArrow);
        View rightArrow = findViewById(R.id.rightArrow);
        // Both arrows are hidden for the first-run flow.
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);

        // Firebase Analytics 設定
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // イベントログ
        this.firebaseAnalytics.logEvent("first_view_input_height", null);
        // The same event name goes to AppsFlyer as well as to Firebase.
        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "first_view_input_height", null);
    }

    @Override
    protected void onDestroy() {

        // Frees the sounds loaded in onCreate before the activity is torn down.
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Updates the currently displayed text based on the current mode.
     */
    private void updateModeMessage() {
        // Height and TargetWeight show a single prompt; Normal replaces the list with the summary
        // messages; ReferenceDate has no case, so the message stays as it was.
        switch (mode) {
            case Height:
                messageView.displayMessage(ConfigOptions.getHeightItem(getResources()));
                break;
            case TargetWeight:
                messageView.displayMessage(ConfigOptions.getWeightItem(getResources()));
                break;
            case Normal:
                messageView.setMessageList(ConfigOptions.getSummaryItems(getResources()));
                break;
        }
    }

    /**
     * Plays a sfx and finishes the activity with a animation.
     */
    private void finishWithAnimation() {

        if (settings.isSoundOn()) soundPool.play(soundFinish, 1, 1, 0, 0, 1);
        finish();
        // Called after finish() so that the zoom animations are used for this exit.
        overridePendingTransition(R.animator.zoom_expand, R.animator.zoom_push);
    }

    /**
     * Hides the current input step and shows a new one.
     */
    private void showStep(final ConfigMode newMode) {
        // Panel width is the slide distance; panels that are off screen wait at plus or minus this
        // offset.
        final int offset = mainPanel.getWidth();

        switch (newMode) {
            case Height:
                heightInput.animate().alpha(1.0f).translationX(0).setDuration(300);
                mainPanel.animate().alpha(0.0f).translationX(-offset).setDuration(300);
                break;
            case TargetWeight:
                // イベントログ
                firebaseAnalytics.logEvent("first_view_input_target_weight", null);
                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "first_view_input_target_weight", null);
                targetWeightInput.animate().alpha(1.0f).translationX(0).setDuration(300);

                // Coming back from the summary, the summary panel leaves to the left; coming from
                // height, the height panel leaves to the left instead.
                if (mode == ConfigMode.Normal) {
                    mainPanel.animate().alpha(0.0f).translationX(-offset).setDuration(300);
                } else {
                    heightInput.animate().alpha(0.0f).translationX(-offset).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // 処理終了したので右隅に飛ばしておく
                            heightInput.setTranslationX(offset);
                            // The listener is cleared because the view's animator is reused, so it
                            // would otherwise fire again on later animations.
                            heightInput.animate().setListener(null);
                        }
                    });
                }
                break;
            case Normal:
                // イベントログ
                firebaseAnalytics.logEvent("first_view_config", null);

                // From now on, the first digit typed into either input clears the value shown
                // rather than adding to it.
                heightInput.setCanReset(true);
                targetWeightInput.setCanReset(true);
                // Came from height (a return after the weight step): the summary enters from the
                // left and height leaves to the right.
                if (mode == ConfigMode.Height) {
                    mainPanel.setTranslationX(-offset);
                    mainPanel.animate().alpha(1.0f).translationX(0).setDuration(300);
                    heightInput.animate().alpha(0.0f).translationX(offset).setDuration(300);
                } else if (targetWeightSet) { // 後戻りした場合
                    mainPanel.setTranslationX(-offset);
                    mainPanel.animate().alpha(1.0f).translationX(0).setDuration(300);
                    targetWeightInput.animate().alpha(0.0f).translationX(offset).setDuration(300);
                } else {
                    // First arrival from weight: the summary enters from the right while weight
                    // leaves to the left and is then parked at +offset.
                    mainPanel.setTranslationX(offset);
                    mainPanel.animate().alpha(1.0f).translationX(0).setDuration(300);
                    targetWeightInput.animate().alpha(0.0f).translationX(-offset).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            targetWeightInput.setTranslationX(offset);
                            targetWeightInput.animate().setListener(null);
                        }
                    });
                }
                break;
        }

        // mode is changed only after the switch, because the branches above compare against the
        // previous mode.
        mode = newMode;
        updateModeMessage();
    }

    @Override
    public void onGlobalLayout() {

        // Starting layout with width w: height at 0 and visible, weight at w and hidden, summary
        // at 2w and hidden (for example 0, 1080 and 2160).
        mode = ConfigMode.Height;
        int offset = mainPanel.getWidth();
        heightInput.setTranslationX(0);
        heightInput.setAlpha(1.0f);
        targetWeightInput.setTranslationX(offset);
        targetWeightInput.setAlpha(0.0f);
        mainPanel.setTranslationX(offset * 2);
        mainPanel.setAlpha(0.0f);
        referenceDatePicker.setVisibility(View.GONE);

        // Remove the listener.
        inputContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    protected void updateMessages() {
        // The intro bubble plays first, then the height prompt.
        messageView.setMessageList(ConfigOptions.getIntroItems(getResources()));
    }

    @Override
    public void okButtonPressed(View v) {
        int value;

        switch (mode) {
            case Height:
                value = heightInput.getValue();
                if (isValueInRange(mode, value)) {
                    // Set user height if appropriate
                    if (500 <= value && value <= 3000) {
                        settings.setUserHeight(value);
                        settings.setHeightUnit(heightInput.getSelectedUnit());
                    }

                    // After getting height, either show end confirmation or proceed to weight
                    if (targetWeightSet) {
                        showStep(ConfigMode.Normal);
                    } else {
                        showStep(ConfigMode.TargetWeight);
                        if (settings.isSoundOn()) soundPool.play(soundConfirm, 1, 1, 0, 0, 1);
                    }

                    refreshSummary();
                } else {
                    showInvalidValueMessage(mode);
                }

                break;

            case TargetWeight:
                value = targetWeightInput.getValue();
                if (isValueInRange(mode, value)) {
                    // Set target weight if appropriate
                    if (10000 <= value && value <= 300000) {
                        settings.setUserTargetWeight(value);
                        settings.setWeightUnit(targetWeightInput.getSelectedUnit());
                    }

                    // After getting weight, show end confirmation
                    showStep(ConfigMode.Normal);
                    // The confirm sound plays only the first time a weight is accepted.
                    if (!targetWeightSet && settings.isSoundOn())
                        soundPool.play(soundConfirm, 1, 1, 0, 0, 1);

                    targetWeightSet = true;
                    refreshSummary();
                } else {
                    showInvalidValueMessage(mode);
                }

                break;

            case Normal:
                // Both bounds are strict: for example, a stored target of exactly 10000 g does not
                // mark the configuration ready.
                if (10000 < settings.getUserTargetWeight() && 500 < settings.getUserHeight()) {
                    settings.setConfigReady(true);
                }
                Intent data = new Intent();
                data.putExtra("NEW_PASSCODE_SET", passcodeSet);
                this.setResult(Activity.RESULT_OK, data);
                finishWithAnimation();
                break;

            case ReferenceDate:
                // The reference date step is handled by ConfigActivity.
                super.okButtonPressed(v);
                break;
        }
    }
}
