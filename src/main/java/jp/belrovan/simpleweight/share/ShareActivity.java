/*
 * Lets the user build a share message from chosen measurement summaries plus their own text, then
 * send it with a hashtag through the system share sheet. bindViews restores each include toggle
 * and the short/long choice from AppSettings. Each toggle press writes its setting back and calls
 * rebuildMessage, which strips every canned fragment from the input, rebuilds the selected ones
 * from a fresh ShareTextBuilder and re-appends the typed text. Every edit reruns updateCharCount.
 * Input focus drives the keyboard, arrow animation and banner ad, and onStop finishes the screen
 * unless help, the share sheet or an ad click is pending.
 */
package jp.belrovan.simpleweight.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.measure.Region;
import app.measure.SpeechBubble;
import app.measure.UiUtils;

import app.settings.AppSettings;

import app.views.PlotPopup;

import java.util.ArrayList;
import java.util.Arrays;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.common.view.MessageView;
import jp.belrovan.simpleweight.help.HelpActivity;

/**
 * Of the MessageView callbacks, only onCloseClicked acts: it opens the help screen.
 */
public class ShareActivity extends Activity implements MessageView.MessageViewListener {
    private FirebaseAnalytics analytics;

    // Set when the HelpActivity is opened from this screen
    private boolean helpOpened;

    /**
     * Hosts the banner AdView; animateArrow shows it while the input is unfocused and sets it to
     * GONE while the keyboard is up.
     */
    private FrameLayout adContainer;

    /**
     * True from okButtonPressed until the share sheet's result for request 410 arrives; while
     * true, onStop leaves the screen open.
     */
    private boolean resultPending;

    /**
     * Set by the ad listener on a click so that the following onStop does not finish the screen;
     * onStop clears it every time.
     */
    private boolean adClicked;

    private AppSettings settings;
    /**
     * Loaded once in onCreate; appended after a space to the posted text and counted in the
     * character budget.
     */
    private String hashtagText;
    
    /**
     * Full-area view that swallows every touch; overlayPanel is added to the same parent in
     * bindViews.
     */
    private View touchBlocker;
    private PlotPopup overlayPanel;
    
    private View placeholderView;
    private ImageView openIcon;    
    private ImageView closeIcon;
    
    private ViewGroup arrowContainer;

    
    private MessageView messageView;
    private ImageView shortMessageIcon;    
    private ImageView headerImage;
    private Button shortMessageButton;
    
    
    private EditText messageInput;
    /**
     * Takes focus away from messageInput on versions below Android P, where the code requests
     * focus here instead of calling clearFocus.
     */
    private EditText focusSink;
    private ImageButton postButton;

    /**
     * Include toggles; each selected state mirrors one AppSettings flag, and that flag decides
     * whether rebuildMessage adds the fragment.
     */
    private ImageButton weightButton;
    private ImageButton bodyFatButton;
    private ImageButton bmiButton;
    private ImageButton streakButton;
    private ImageButton diffButton;
    private ImageButton intervalButton;
    private ImageButton targetButton;
    private ImageButton noteButton;

    
    /**
     * Captions under the toggles; updateLabelMargin marks them selected and shifts their bottom
     * margin with the toggle state.
     */
    private TextView weightLabel;
    private TextView bodyFatLabel;
    private TextView bmiLabel;
    private TextView streakLabel;
    private TextView diffLabel;
    private TextView intervalLabel;
    private TextView targetLabel;
    private TextView noteLabel;

    private AdView adView;

    /**
     * Finishes, pairing the exit with the slide_out_right animation.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }
    
    /**
     * Converts the screen width from pixels to dp for the anchored adaptive banner; for example,
     * 1080 px at density 3.0 gives 360 dp.
     */
    private AdSize computeAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    
    /**
     * Sets the ad size before loading the request, as the ad size must be set before loadAd;
     * called once from onCreate after the view is in adContainer.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);

        adView.loadAd(adRequest);
    }

    /**
     * Marks a caption selected and sets its bottom margin to 5 dp when on and 6 dp when off. The
     * cast requires the caption's parent to be a FrameLayout.
     */
    private void updateLabelMargin(TextView label, boolean on) {
        label.setSelected(on);
        FrameLayout.LayoutParams layoutParams
                = (FrameLayout.LayoutParams) label.getLayoutParams();

        if (on) {
            layoutParams.setMargins(0, 0, 0,
                    UiUtils.dpToPx(5, this));
        } else {
            layoutParams.setMargins(0, 0, 0,
                    UiUtils.dpToPx(6, this));
        }
        label.setLayoutParams(layoutParams);
    }
    
    /**
     * Builds the four persistent prompts into a new ArrayList and hands it to the speech view.
     */
    private void populateMessageList() {
        // load the speech view with a few prompt messages
        SpeechBubble prompt1 = new SpeechBubble();
        
        prompt1.text = getString(R.string.share_message_prompt_1);
        prompt1.persistent = true;
        
        SpeechBubble prompt2 = new SpeechBubble();
        prompt2.text =
                getString(R.string.share_message_prompt_2);    
        prompt2.persistent = true;
        
        SpeechBubble prompt3 = new SpeechBubble();
        prompt3.text = getString(R.string.share_message_prompt_3);
        prompt3.persistent = true;
        
        SpeechBubble prompt4 = new SpeechBubble();
        prompt4.text =
                getString(R.string.share_message_prompt_4);
        prompt4.persistent = true;

        messageView.setMessageList(new ArrayList<>(
                        Arrays.asList(prompt1,
                                prompt2,
                                prompt3,
                                prompt4)));
    }
    /**
     * Looks up all views and restores toggle states from settings, so settings must be assigned
     * first, as onCreate does. It also registers this activity as the speech view's listener and
     * adds a PlotPopup to touchBlocker's parent.
     */
    private void bindViews() {
        touchBlocker = findViewById(R.id.share_touch_blocker);

        // block touches from reaching the views below
        touchBlocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, so nothing beneath the blocker receives it.
                return true;
            }
        });
        
        placeholderView = findViewById(R.id.weight_main_placeholder);
        openIcon = findViewById(R.id.open_icon);
        closeIcon = findViewById(R.id.close_icon);
        arrowContainer = findViewById(R.id.arrow_container);

        messageView = findViewById(R.id.share_speech_message);
        messageView.showCharCount();
        messageView.listener = this;

        headerImage = findViewById(R.id.share_tw_header_image);
        
        shortMessageIcon = findViewById(R.id.tw_short_message_icon);
        shortMessageButton = findViewById(R.id.tw_short_message_btn);

        shortMessageIcon.setSelected(
                settings.isTwUseShortMessageOn());
        shortMessageButton.setSelected(
                settings.isTwUseShortMessageOn());
        
        messageInput = findViewById(R.id.tw_message_input);
        focusSink = findViewById(R.id.tw_focus_sink);
        postButton = findViewById(R.id.tw_post_btn);

        weightButton = findViewById(R.id.tw_weight_btn);
        bodyFatButton = findViewById(R.id.tw_previous_btn);
        bmiButton = findViewById(R.id.tw_bmi_btn);
        streakButton = findViewById(R.id.tw_streak_btn);
        diffButton = findViewById(R.id.tw_diff_btn);
        intervalButton = findViewById(R.id.tw_interval_btn);
        targetButton = findViewById(R.id.tw_target_btn);
        noteButton = findViewById(R.id.tw_note_btn);

        weightLabel = findViewById(R.id.tw_weight_label);
        bodyFatLabel = findViewById(R.id.tw_previous_label);
        bmiLabel = findViewById(R.id.tw_bmi_label);
        streakLabel = findViewById(R.id.tw_streak_label);
        diffLabel = findViewById(R.id.tw_diff_label);
        intervalLabel = findViewById(R.id.tw_interval_label);
        targetLabel = findViewById(R.id.tw_target_label);
        noteLabel = findViewById(R.id.tw_note_label);
        
        // Toggles and captions read the same eight settings flags that rebuildMessage reads, so
        // the screen and the message start in agreement.
        weightButton.setSelected(settings.isTwWeightOn());
        bodyFatButton.setSelected(settings.isTwBodyFatOn());
        bmiButton.setSelected(settings.isTwBmiOn());
        streakButton.setSelected(settings.isTwContOn());
        diffButton.setSelected(settings.isTwDiffOn());
        intervalButton.setSelected(settings.isTwRefOn());
        targetButton.setSelected(settings.isTwDiffToTargetOn());
        noteButton.setSelected(settings.isTwNoteOn());
        
        updateLabelMargin(weightLabel, settings.isTwWeightOn());
        updateLabelMargin(bodyFatLabel, settings.isTwBodyFatOn());
        updateLabelMargin(bmiLabel, settings.isTwBmiOn());
        updateLabelMargin(streakLabel, settings.isTwContOn());
        updateLabelMargin(diffLabel, settings.isTwDiffOn());
        updateLabelMargin(intervalLabel, settings.isTwRefOn());
        updateLabelMargin(targetLabel, settings.isTwDiffToTargetOn());
        updateLabelMargin(noteLabel, settings.isTwNoteOn());
        
        overlayPanel = new PlotPopup(this);
        ((ViewGroup)touchBlocker.getParent()).addView(overlayPanel);
    }
    
    /**
     * open=true rotates the arrow from -180° to -360° and fades in closeIcon; open=false rotates
     * from 0° to -180° and fades in openIcon. Fill-after keeps the final angle once the 200 ms
     * animation ends. The banner container is visible only in the open state. The pivot is the
     * container's centre, so the container must already be laid out.
     */
    private void animateArrow(boolean open) {
        int arrowWidth = arrowContainer.getWidth();
        int arrowHeight = arrowContainer.getHeight();

        float pivotX = arrowWidth / 2f;
        float pivotY = arrowHeight / 2f;

        float fromDegrees = open ? -180f : 0f;
        float toDegrees = open ? -360f : -180f;

        Animation rotateArrow = new RotateAnimation(
                fromDegrees, toDegrees, pivotX, pivotY);

        rotateArrow.setDuration(200);
        rotateArrow.setFillAfter(true);
        rotateArrow.setFillEnabled(true);
        arrowContainer.startAnimation(rotateArrow);

        openIcon.animate().alpha(open ? 0f : 1f)
                .setDuration(200);

        closeIcon.animate().alpha(open ? 1f : 0f)
                .setDuration(200);

        adContainer.setVisibility(open ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Remaining count = 140 − typed length − (hashtag length + 1 for the space) − 28. With 50
     * typed characters and a 10-character hashtag: 140 − 50 − 11 − 28 = 51. A negative count or an
     * empty input disables the post button and dims it to half opacity; a null text keeps the base
     * of 140.
     */
    private void updateCharCount() {
        int charCount = 140;
        
        Editable currentMessage = messageInput.getText();
        
        if (currentMessage != null) {
            charCount = 140 - currentMessage.length();
        }
        
        // reserve room for the hashtag with its separator and a fixed 28 characters
        int hashtagLength = getString(R.string.hashtag_name).length();
        int countDownCount = charCount - (hashtagLength + 1) - 28;
       
        messageView.setCharCount(countDownCount);

        // enable the post button based on count
        boolean enable = ((countDownCount >= 0) && currentMessage != null 
                && currentMessage.length() > 0);
        
        postButton.setEnabled(enable);
        postButton.setAlpha(enable ? 1.0f : 0.5f);
    }
    
    /**
     * Rebuilds the input as the selected canned fragments followed by the user's own text. First
     * every known fragment, short and long, is removed from the current text so only typed text
     * remains. Then the selected fragments are appended in a fixed order: diff, weight, body fat,
     * BMI, streak, interval, target, note.
     */
    private void rebuildMessage() {
        // A new builder on each call, so the fragments reflect current data and the current
        // short/long choice.
        ShareTextBuilder stb = new ShareTextBuilder(this);
        StringBuilder combinedBuilder = new StringBuilder();
        boolean useLongText = !settings.isTwUseShortMessageOn();

        Editable entered = messageInput.getText();
        String userText = "";
        
        if (entered != null) {
            String allMessages = entered.toString();
            
            // first, remove canned messages if they exist...
            allMessages = allMessages.replace(orEmpty(stb.getDiffText(true)),"");
            allMessages = allMessages.replace(orEmpty(stb.getDiffText(false)),"");
            allMessages = allMessages.replace(orEmpty(stb.getWeightText(true)),"");
            allMessages = allMessages.replace(orEmpty(stb.getWeightText(false)),"");
            allMessages = allMessages.replace(orEmpty(stb.getBodyFatText(true)),"");
            allMessages = allMessages.replace(orEmpty(stb.getBodyFatText(false)),"");
            allMessages = allMessages.replace(orEmpty(stb.getBmiText(true)),"");
            allMessages = allMessages.replace(orEmpty(stb.getBmiText(false)),"");
            allMessages = allMessages.replace(orEmpty(stb.getStreakText(true)),"");
            allMessages = allMessages.replace(orEmpty(stb.getStreakText(false)),"");

            allMessages = allMessages.replace(orEmpty(stb.getTargetText(true)),"");
            allMessages = allMessages.replace(orEmpty(stb.getTargetText(false)),""); 
            
            // Interval and note texts may be null, and String.replace throws on a null target.
            // Both variants are therefore stripped only when the current-mode one exists;
            // ShareTextBuilder always sets the short and long variants together.
            String interval = stb.getIntervalText(useLongText);
            if (interval != null && interval.length() > 0) {
               allMessages = allMessages.replace(stb.getIntervalText(true),"");
               allMessages = allMessages.replace(stb.getIntervalText(false),""); 
            }
            
            String note = stb.getNoteText(useLongText);
            if (note != null && note.length() > 0) {
                allMessages = allMessages.replace(stb.getNoteText(false),""); 
                allMessages = allMessages.replace(stb.getNoteText(true),"");
            }
            userText = allMessages;
        }
        
        // now rebuild the canned message items based on 
        // what's currently selected...
        if (settings.isTwDiffOn()) {
            combinedBuilder.append(orEmpty(stb.getDiffText(useLongText)));
        }
        if (settings.isTwWeightOn()) {
            combinedBuilder.append(orEmpty(stb.getWeightText(useLongText)));
        } 
        if (settings.isTwBodyFatOn()) {
            combinedBuilder.append(orEmpty(stb.getBodyFatText(useLongText)));
        } 
        if (settings.isTwBmiOn()) {
            combinedBuilder.append(orEmpty(stb.getBmiText(useLongText)));
        } 
        if (settings.isTwContOn()) {
            combinedBuilder.append(orEmpty(stb.getStreakText(useLongText)));
        }

        // When no interval text exists, the toggle and its caption are switched off and the toggle
        // disabled; the setting itself is not changed here.
        if (settings.isTwRefOn()) {
            String interval = stb.getIntervalText(useLongText);
            if (interval != null && interval.length() > 0) {
                combinedBuilder.append(stb.getIntervalText(useLongText));
            } else {
                // we have no interval available, so do not use it...
                intervalButton.setSelected(false);
                intervalButton.setEnabled(false);    
                updateLabelMargin(intervalLabel, false);
            }
        }

        if (settings.isTwDiffToTargetOn()) {
            combinedBuilder.append(orEmpty(stb.getTargetText(useLongText)));
        }

        // now add the note if applicable...
        if (settings.isTwNoteOn()) {
            String note = stb.getNoteText(useLongText);
            if (note != null && note.length() > 0) {            
                combinedBuilder.append(stb.getNoteText(useLongText));
            } else {
                // we have no note available, so do not use it...
                noteButton.setSelected(false);
                noteButton.setEnabled(false);
                updateLabelMargin(noteLabel, false);
            }
        }

        
        // Setting the text also fires the TextWatcher's updateCharCount once the watcher is
        // attached.
        messageInput.setText(combinedBuilder.toString() + userText);

        updateCharCount();
    }
        
    /**
     * A getter returns null for a part it could not build (no weights at all), which is then left
     * out.
     */
    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    public void closeButtonPressed(View v) {
        closeActivity();
    }
    
    @Override
    public void onPreviewDataChanged(Region preview) {
    }
        
    @Override
    public void onTimeSelected(long selectedTime) {
    }
    
    /**
     * Opens the help screen (mode 4, request 400) and sets helpOpened so the onStop that follows
     * does not finish this screen; nothing in this class resets helpOpened.
     */
    @Override
    public void onCloseClicked() {
        helpOpened = true;
        Intent intentHelp = new Intent(this, HelpActivity.class);
        intentHelp.putExtra("HELP_MODE", 4);
        startActivityForResult(intentHelp, 400);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    @Override
    public void onMessageShown(SpeechBubble message) {
    }
    
    /**
     * Flips the pressed toggle, stores the new state in the matching setting, adjusts its caption
     * and rebuilds the message. A view matching no toggle still flips and triggers a rebuild, but
     * changes no setting.
     */
    public void includeButtonPressed(View v) {
        v.setSelected(!v.isSelected());
        TextView whichLabel = null;
        if (v == weightButton) {
            whichLabel = weightLabel;
            settings.setTwWeightOn(v.isSelected());
        } else if (v == bodyFatButton) {
            whichLabel = bodyFatLabel;
            settings.setTwBodyFatOn(v.isSelected());
        } else if (v == bmiButton) {
            whichLabel = bmiLabel;
            settings.setTwBmiOn(v.isSelected());
        } else if (v == streakButton) {
            whichLabel = streakLabel;
            settings.setTwContOn(v.isSelected());
        } else if (v == diffButton) {
            whichLabel = diffLabel;
            settings.setTwDiffOn(v.isSelected());
        } else if (v == intervalButton) {
            whichLabel = intervalLabel;
            settings.setTwRefOn(v.isSelected());
        } else if (v == targetButton) {
            whichLabel = targetLabel;
            settings.setTwDiffToTargetOn(v.isSelected());
        } else if (v == noteButton) {
            whichLabel = noteLabel;
            settings.setTwNoteOn(v.isSelected());
        }
        
        if (whichLabel != null) {
            updateLabelMargin(whichLabel, v.isSelected());
        }

        rebuildMessage();
    }
    
    /**
     * Toggles input focus: if the input has focus, it is dropped (to focusSink below Android P);
     * otherwise the input requests focus. The focus listener then handles the keyboard,
     * placeholder and arrow.
     */
    public void itemsButtonPressed(View v) {
        
        if (messageInput.hasFocus()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                focusSink.requestFocus();
            } else {                
                messageInput.clearFocus();
            }
        } else {
            messageInput.requestFocus();
        }
    }

    /**
     * The post button hands the message and the hashtag to Android's share sheet. resultPending
     * keeps onStop from finishing this screen while the sheet is up; the sheet's result clears it.
     */
    public void okButtonPressed(View v) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, messageInput.getText() + " " + hashtagText);
        resultPending = true;
        startActivityForResult(Intent.createChooser(send, null), 410);
    }
    
    public void twLoginButtonPressed(View v) {
    }
    
    /**
     * Flips the short-message setting, mirrors it on the icon and button, then rebuilds so every
     * fragment switches between its short and long variants.
     */
    public void shortMessageButtonPressed(View v) {
        // invert the short message state of button
        boolean shortTappedOn = !settings.isTwUseShortMessageOn();
        
        settings.setTwUseShortMessageOn(shortTappedOn);
        shortMessageButton.setSelected(shortTappedOn);
        shortMessageIcon.setSelected(shortTappedOn);
        rebuildMessage();
    }
    
    /**
     * Order matters: settings and hashtagText are set before bindViews, which reads settings, and
     * the watcher is attached before rebuildMessage so later edits update the count.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_tw_main_activity_fullscreen);
        
        analytics = FirebaseAnalytics.getInstance(this);
        settings = AppSettings.getInstance(this);
   
        hashtagText = getString(R.string.hashtag_name);
        bindViews();
        // This focus step runs before the focus listener exists, so it triggers no arrow
        // animation, which would need adContainer (assigned further down).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            focusSink.requestFocus();
        } else {                
            messageInput.clearFocus();
        }
        
        messageInput.setCursorVisible(true);
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus hides the placeholder after 120 ms, shows the keyboard and hides
                // the banner via animateArrow(false). Losing focus hides the keyboard, re-expands
                // the placeholder after 200 ms and shows the banner again.
                if (hasFocus) {
                    // hide the placeholder after 120ms
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            placeholderView.setVisibility(View.GONE);
                        }
                    }, 120);

                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(
                                    Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(messageInput, 0);
                    animateArrow(false);

                } else {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            messageInput.getRootView().getWindowToken(), 0);
                    // show the placeholder again after 200ms
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UiUtils.expandView(placeholderView, 200);
                        }
                    }, 200);
                    animateArrow(true);
                }

            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCharCount();
            }
        });
        // adContainer must be set before any focus change reaches animateArrow.
        adContainer = findViewById(R.id.tw_ad_container);

        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                adClicked = true;
            }
        });
        adContainer.addView(adView);
        loadAd();

        
        // Builds the initial message from the stored toggles, after which the watcher keeps the
        // count current.
        rebuildMessage();
        populateMessageList();

    }

    /**
     * Only the share sheet's result (request 410) is handled here, by clearing resultPending; the
     * help screen's request 400 gets no handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 410) {
            resultPending = false;
        }
    }

    /**
     * Leaving the screen for anything other than help, the share sheet or an ad click finishes it
     * with result code 44. adClicked is cleared on every stop, so only the stop right after a
     * click is spared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (!helpOpened && !resultPending && !adClicked) {
            setResult(44);
            finish();
        }
        adClicked = false;
    }

}
