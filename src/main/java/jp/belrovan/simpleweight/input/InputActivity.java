/*
 * Runs the main entry screen for weight and body fat. The user types digits into two LCD-style
 * displays and confirms with OK; the values are written to the measurement store, and then the
 * graph screen opens. The same activity also edits a record when it is started with an EDIT_TIME
 * extra: it loads the record at that time, replaces or moves it on OK, and finishes with a result
 * instead of opening the graph. On every resume, handleIncomingIntent sends the user first to
 * initial configuration, then to the passcode unlock, and only then shows the input panel. The
 * flags leavingForActivity, timePickerOpened and passcodeChecked carry state across stop and
 * resume, so moving to another screen of the app keeps the typed input, while leaving the app
 * clears it and asks for the passcode again.
 */
package jp.belrovan.simpleweight.input;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.PasscodeUtils;
import app.measure.TimedValue;
import app.measure.UiUtils;

import app.settings.AppSettings;

import app.notes.NoteStore;

import java.util.Date;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.config.ConfigActivity;
import jp.belrovan.simpleweight.config.InitialConfigActivity;
import jp.belrovan.simpleweight.export.ExportActivity;
import jp.belrovan.simpleweight.graph.GraphActivity;
import jp.belrovan.simpleweight.info.InfoActivity;
import jp.belrovan.simpleweight.lock.UnlockActivity;
import jp.belrovan.simpleweight.note.Note;
import jp.belrovan.simpleweight.otokucontent.OtokuContentActivity;

import p2.AdInitConfig;
import p2.AdInitializer;


public class InputActivity extends Activity {

    /**
     * Weight is always entered first. BodyFat is reached only from okButtonPressed when body fat
     * is enabled, and clearButtonPressed or onStop switch back to Weight.
     */
    private enum InputMode {Weight, BodyFat}

    private AppSettings settings;
    private MeasurementStore weightRecords;
    private FirebaseAnalytics analytics;

    private FrameLayout adContainer;
    private AdView adView;

    private LCDView weightView;
    private LCDView bodyFatView;
    private ImageButton graphButton;
    private ImageButton alertButton;
    private ImageButton backButton;
    private ImageButton clearButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton otokuButton;
    private ImageButton otokuBadgeButton;
    private ImageButton closeEditButton;
    private ImageButton timePickerButton;
    private ImageView weightTabIcon;
    private ImageView bodyFatTabIcon;
    private View weightPanel;
    private View subPanel;
    private View editBanner;
    private TextView editBannerText;
    private View inputPanel;

    private SoundPool soundPool;
    private int saveSoundId;
    private int switchSoundId;
    private int errorSoundId;
    private int[] pushSoundIds;

    private InputMode inputMode;
    /**
     * Version code of the installed app, compared with savedVersion in onCreate so that an upgrade
     * is recorded once.
     */
    private int currentVersion;
    private int savedVersion;
    /**
     * Content version from remote config. It is written to settings when the coupon screen opens,
     * so the "new" images are not shown again for that version.
     */
    private long otokuContentVersion;
    /**
     * Date chosen in the time picker (request 0). Null means nothing was chosen, so refreshDisplay
     * falls back to the edit time or to the current time.
     */
    private Date pickedDate;

    /**
     * When true, the next digit first clears the current display, so the digit replaces the shown
     * value instead of being appended to it.
     */
    private boolean pendingReset;
    /**
     * Timestamp of the record being edited, read from the EDIT_TIME extra. 0 means plain input
     * mode, and every edit-mode check tests 0 < editTime.
     */
    private long editTime;

    /**
     * Set just before another screen of the app is started. onStop then keeps the input and the
     * passcode state, and onResume clears the flag again.
     */
    private boolean leavingForActivity;
    /**
     * True once the passcode has been entered. resetInputState clears it when the app itself is
     * left, so the unlock screen appears again on return.
     */
    private boolean passcodeChecked;
    /**
     * Stops onStop from clearing the displays and from finishing an edit while the time picker is
     * in front.
     */
    private boolean timePickerOpened;

    /**
     * Handles a passcode reset link, then decides what to show. A link's "key" parameter is
     * checked only while a reset request time is stored. That request is cleared after one attempt
     * whatever the outcome, and only a Verified result sets the passcode back to 0. forceVisible
     * is true from onResume, so the panel fades in, and false after an unlock, so it appears at
     * once.
     */
    private void handleIncomingIntent(boolean forceVisible) {
        Uri uri = getIntent().getData();
        if (uri != null && 0 < settings.getPasscodeResetRequestTime()) {
            PasscodeUtils.VerifyResult result = PasscodeUtils.verifyPasscode(uri.getQueryParameter("key"), settings.getPasscodeResetRequestTime(), PasscodeUtils.getGoogleAccountName(getApplicationContext()));
            // The callback opens the config screen through runOnUiThread, so the activity start
            // runs on the main thread whichever thread showVerifyResultDialog calls it from.
            PasscodeUtils.showVerifyResultDialog(result, InputActivity.this, new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            configButtonPressed(null); //jump to config activity
                        }
                    });
                }
            });

            // Once the request time is 0, the 0 < check above ignores any later link.
            settings.setPasscodeResetRequestTime(0);
            if(result == PasscodeUtils.VerifyResult.Verified) {
                settings.setPassCode(0); //reset passcode
            }
        }
        // Order matters here. Initial configuration (request 3) comes before the passcode check,
        // and both checks are skipped in edit mode. Otherwise the display is refreshed, and the
        // panel is shown only if it is hidden, so a second call (from onActivityResult, then
        // onResume) does not restart the fade.
        if (0 == editTime && !settings.isConfigReady()) {
            Intent activityIntent = new Intent(this, InitialConfigActivity.class);
            startActivityForResult(activityIntent, 3);
        } else if(0 == editTime && 0 != settings.getPassCode() && !passcodeChecked) {
            openUnlockActivity();
        } else {
            refreshDisplay();
            if (View.VISIBLE != inputPanel.getVisibility()) {
                showInputPanel(forceVisible);
            }
        }
    }

    /**
     * Called from onStop when the app itself is left. It forgets the passcode check and clears the
     * weight display. The body fat display is cleared in onStop through resetViews, unless the
     * time picker is open.
     */
    private void resetInputState() {
        passcodeChecked = false;
        weightView.resetAll();
    }

    /**
     * Writes the displayed values to the store and returns the saved time and weight for the
     * graph. A weight shown in pounds is converted with 0.45359236 and truncated, so 150000
     * becomes 68038. Body fat is stored only when it is enabled. New input needs it within 1000 to
     * 89000, and a moved edit needs at least 1000; otherwise only the weight is saved.
     */
    private TimedValue saveRecord() {
        int weight = weightView.getMainValue();
        if(settings.isWeightUnitPounds()) {
            weight = (int)(weight * 0.45359236f);
        }
        int bodyFat = settings.isBodyFatOn() ? bodyFatView.getMainValue() : 0;

        long time = 0;
        // In edit mode the main date holds the record's time, which the time picker may have
        // changed. Comparing it with editTime separates a move from an in-place update.
        if (0 < editTime) { //edited
            time = weightView.getMainDate().getTime();
            if (time != editTime) { // case of edited time
                // The old body fat is removed only when a weight existed at editTime and the store
                // holds any body fat at all.
                if (weightRecords.removeWeight(editTime)) {
                    if (weightRecords.hasBodyFat()) {
                        weightRecords.removeBodyFat(editTime);
                    }
                }
                if(settings.isBodyFatOn() && 1000 <= bodyFat) {
                    weightRecords.addPair(weight, bodyFat, time);
                } else {
                    weightRecords.addWeightTimed(weight, time);
                }

                // The note for the old time is taken out, re-stamped with the new time and added
                // back, so it follows the moved record. Because of getOrCreateNote, a note object
                // is always available to re-stamp.
                NoteStore noteStore = NoteStore.getInstance(this);
                Note note = noteStore.getOrCreateNote(editTime);
                noteStore.removeNote(note, getApplicationContext());
                note.time = time;
                noteStore.addNote(note);
                noteStore.save(getApplicationContext());

            } else { // same timestamp
                // The timestamp is unchanged, so the record is updated in place. Body fat is
                // written with the weight whenever it is above zero.
                if(settings.isBodyFatOn() && 0.0001 < bodyFat) {
                    weightRecords.updateMeasurement(weight, bodyFat, time);
                } else {
                    weightRecords.updateWeight(weight, time);
                }
            }
        } else { //new input
            // A null main date means the value is for the current moment. The store chooses the
            // timestamp and returns it here.
            if (null == weightView.getMainDate() ) { //new input from current time data
                if (settings.isBodyFatOn() && 1000 <= bodyFat && bodyFat <= 89000) { //record both weight and body fat, if body fat is on
                    time = weightRecords.addMeasurement(weight, bodyFat);
                } else { //record weight only
                    time = weightRecords.addWeight(weight);
                }
            } else { //new input from past date data
                // A past date from the picker supplies the timestamp directly.
                time = weightView.getMainDate().getTime();
                if (settings.isBodyFatOn() && 1000 <= bodyFat && bodyFat <= 89000) {
                    weightRecords.addPair(weight, bodyFat, time);
                } else {
                    weightRecords.addWeightTimed(weight, time);
                }
            }
        }
        // One save here covers whichever branch ran above.
        weightRecords.save(getApplicationContext());
        return new TimedValue(time, weight);
    }

    /**
     * Returns the width for the adaptive banner in dp, found by dividing the pixel width by the
     * density. For example, 1080 px at density 2.75 gives 392.7, which is truncated to 392 dp.
     */
    private AdSize getAdSize() {
        // 端末のディスプレイの情報を取得します。
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // ディスプレイの幅を DP 単位に変換します。
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // ディスプレイの幅に合わせた適応型バナーのサイズを返します。
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds the PAGSdk configuration used by PAGSdk.init in onCreate, with the app icon and debug
     * logging turned on.
     */
    private static PAGConfig buildPangleConfig(Context context) {
        return new PAGConfig.Builder()
                .appId("YOUR_PANGLE_APP_ID")
                .appIcon(R.drawable.app_icon)
                .debugLog(true)
                .build();
    }

    // -------------------------------------------------------------
    // Activity lifecycle methods
    // -------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics is fetched before logSettings and the button handlers, which all log through
        // it.
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_input);

        settings = AppSettings.getInstance(this);
        weightRecords = MeasurementStore.getInstance(this);

        // bindViews must run before initAds, because initAds adds the banner to the adContainer
        // that bindViews finds.
        bindViews();
        initAds();

        // A fresh install gets default settings here. On resume, handleIncomingIntent still opens
        // initial configuration for as long as isConfigReady is false.
        if (!settings.isConfigReady()) {
            settings.resetDefaults();
        }

        savedVersion = settings.getVersionCode();
        currentVersion = UiUtils.getVersionCode(this);
        // The last-update date is stamped only when the installed version code is newer than the
        // stored one, so each upgrade is marked once.
        if(savedVersion < currentVersion) {
            settings.setVersionCode(UiUtils.getVersionCode(this));
            settings.setLastUpdateDate(new Date());
        }

        // Every launch starts in weight mode with both tab icons deactivated. refreshDisplay later
        // marks the selected tab.
        inputMode = InputMode.Weight;
        weightTabIcon.setActivated(false);
        bodyFatTabIcon.setActivated(false);

        // Without the extra, the default of 0 selects input mode.
        editTime = getIntent().getLongExtra("EDIT_TIME", 0); //if 0, go input mode
        loadSounds();
        // The records must be loaded before the edit branch below looks up the record at editTime.
        weightRecords.ensureLoaded(getApplicationContext());
        resetViews();

        logSettings();

        // Starts the AppsFlyer tracker; openGraphActivity later logs milestone events through the
        // same instance.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this);
        AppsFlyerLib.getInstance().start(this);

        // In input mode the panel stays hidden until handleIncomingIntent has passed configuration
        // and the passcode, and then it fades in.
        if (0 == editTime) { //input mode
            inputPanel.setVisibility(View.GONE);

        } else { //edit mode
            // The stored weight is converted back to pounds when needed. The /= on an int
            // truncates the result, so 68000 gives 149914. The loaded value also becomes the base
            // value that clearButtonPressed compares against.
            TimedValue weightRecord = weightRecords.findWeightExact(editTime);
            if (weightRecord != null && 0 < weightRecord.value) {
                int weightValue = weightRecord.value;
                if(settings.isWeightUnitPounds()) {
                    weightValue /= 0.45359236f;
                }
                weightView.setMainReading(editTime, weightValue);
                weightView.setShouldResetBeforeAppending(true);
                weightView.setBaseValue(weightValue);
                // Body fat is loaded only when the feature is on and a positive value exists at
                // exactly editTime.
                if (settings.isBodyFatOn()) {
                    TimedValue bodyFatRecord = weightRecords.findBodyFatExact(editTime);
                    if (bodyFatRecord != null && 0 < bodyFatRecord.value) {
                        bodyFatView.setMainReading(editTime, bodyFatRecord.value);
                        bodyFatView.setShouldResetBeforeAppending(true);
                        bodyFatView.setBaseValue(bodyFatRecord.value);
                    }
                }
            }
        }

        // Fetched values are cached for 60*60*6 = 21600 seconds. The result arrives later in
        // onRemoteConfigFetched, through a listener scoped to this activity.
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60 * 60 * 6) // cache expire (sec)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> onRemoteConfigFetched(remoteConfig, task));

        Context context = getApplicationContext();
        // The result of the init is only logged; nothing on this screen waits for it.
        PAGSdk.init(context, buildPangleConfig(context), new PAGSdk.PAGInitCallback() {
            @Override
            public void fail(int code, String message) {
                Log.i("Input", "pangle init fail: " + code);
            }

            @Override
            public void success() {
                Log.i("Input", "pangle init success: ");
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Frees the sounds loaded by loadSounds in onCreate.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != backButton) {
            backButton.setEnabled(true);
        }
        if(null != timePickerButton) {
            alertButton.setEnabled(true);
        }
        // Coming back ends any trip to another screen, so both flags are cleared before
        // handleIncomingIntent. handleIncomingIntent may set leavingForActivity again by opening
        // the unlock screen.
        leavingForActivity = false;
        timePickerOpened = false;
        handleIncomingIntent(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The badge button is shown faded and disabled in both modes.
        otokuBadgeButton.setAlpha(0.5f);
        otokuBadgeButton.setEnabled(false);

        // In edit mode, clear and navigation are disabled, the close and time picker buttons
        // appear, and the graph button is removed.
        if (0 < editTime) {
            clearButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            otokuButton.setEnabled(false);
            clearButton.setAlpha(0.5f);
            prevButton.setAlpha(0.5f);
            nextButton.setAlpha(0.5f);
            otokuButton.setAlpha(0.5f);

            closeEditButton.setVisibility(View.VISIBLE);
            timePickerButton.setVisibility(View.VISIBLE);
            graphButton.setVisibility(View.GONE);
            editBanner.setVisibility(View.VISIBLE);

            String label = String.format(getString(R.string.edit_banner_format),
                    DateUtils.formatDateTimeUs(new Date(editTime), getResources()));
            editBannerText.setText(label);
            // The banner text pulses between full and 0.4 opacity, taking 1.8 seconds each way and
            // reversing forever.
            Animation anim = new AlphaAnimation(1.0f, 0.4f);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(1800);
            anim.setRepeatMode(Animation.REVERSE);
            editBannerText.startAnimation(anim);

        } else {
            // In input mode, clear is offered only when weights are stored and nothing has been
            // typed (a scaled value below 0.0001).
            if(weightRecords.hasWeights() && weightView.getMainValueScaled() < 0.0001) {
                clearButton.setEnabled(true);
                clearButton.setAlpha(1.0f);
            } else {
                clearButton.setEnabled(false);
                clearButton.setAlpha(0.5f);
            }
            closeEditButton.setVisibility(View.INVISIBLE);
            timePickerButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStop() {
        // The steps run in order. Input is forgotten only if the app itself was left. The screen
        // falls back to weight mode without animation. Both displays are cleared and an edit ends
        // with result 223, except while the picker is open. Finally, clear is enabled according to
        // whether any weight is stored.
        super.onStop();
        if(!leavingForActivity) {
            resetInputState();
        }

        if(InputMode.BodyFat == inputMode){
            switchMode(InputMode.Weight, false);
        }

        if(!timePickerOpened) {
            resetViews();
        }

        if (0 < editTime && !timePickerOpened) {
            setResult(223);
            finish();
        }

        boolean hasRecord = weightRecords.hasWeights();
        clearButton.setEnabled(hasRecord);
        clearButton.setAlpha(hasRecord ? 1.0f : 0.5f);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && inputMode == InputMode.Weight) {
            // Moves the body fat display one height down, out of view, while weight is entered.
            // switchMode slides it back to 0.
            bodyFatView.setTranslationY(bodyFatView.getHeight());
        }
    }

    // -------------------------------------------------------------
    // callback methods
    // -------------------------------------------------------------

    public void clearButtonPressed(View view) {
        // The view is picked before any mode switch below, so the reset at the end always applies
        // to the display that was active when clear was pressed.
        LCDView curView = inputMode == InputMode.Weight ? weightView : bodyFatView;
        if(InputMode.BodyFat == inputMode) {
            //クリアボタン押下で体脂肪画面からクリアする場合、体脂肪を全削除しないと体重画面に戻らないようにする
            int bodyFatValue = bodyFatView.getMainValue();
            // With no body fat record the base value is 0. A display still at 0 therefore matches
            // and returns to weight mode. A typed value such as 15000 against base 0 takes the
            // else branch and turns the alert icon on before the reset below.
            if(bodyFatView.getBaseValue() == bodyFatValue) {
                //体脂肪画面の表示値が既存の体脂肪と一致する場合、体脂肪画面からクリアボタン押下で体重画面に戻る
                switchMode(InputMode.Weight, true);
                setAlertIconOff();
                // Makes the first digit typed after this clear start a fresh value.
                pendingReset = true;
            } else if(bodyFatView.getBaseValue() == 0) {
                setAlertIconOn();
            }
        } else {
            // In input mode, the clear button follows whether any weight is stored.
            if(0 == editTime) {
                boolean hasRecord = weightRecords.hasWeights();
                clearButton.setEnabled(hasRecord);
                clearButton.setAlpha(hasRecord ? 1.0f : 0.5f);
            }
        }

        // The return value of resetValue is used only to decide whether the error sound plays.
        if (curView.resetValue()) {
            if (settings.isSoundOn()) {
                soundPool.play(errorSoundId,1.0f,1.0f,0,0,1);
            }
        }
    }

    /**
     * Leaves the editor without saving. Result 222 differs from the -1 sent after a save and the
     * 223 sent from onStop.
     */
    public void closeEditButtonPressed(View view) {
        setResult(222);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    /**
     * Opens configuration as request 2. onActivityResult marks the passcode as checked if a new
     * one was set there. The reset-link dialog also calls this with a null view.
     */
    public void configButtonPressed(View view) {
        //
        // Set configuration activity transition
        //
        leavingForActivity = true;
        Intent activityIntent = new Intent(this, ConfigActivity.class);
        startActivityForResult(activityIntent, 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    /**
     * Stores the fetched content version as seen and restores the normal images, so the "new" look
     * returns only when remote config reports a higher version.
     */
    public void couponButtonPressed(View view) {

        //
        // Set coupon activity transition
        //
        leavingForActivity = true;
        otokuButton.setImageResource(R.drawable.otoku_button_normal);
        otokuBadgeButton.setImageResource(R.drawable.otoku_badge_normal);
        settings.setOtokuContentVersion(otokuContentVersion);
        Intent activityIntent = new Intent(this, OtokuContentActivity.class);
        startActivity(activityIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    /**
     * A decimal start that succeeds plays the sound for digit 0. One that fails shows the advice
     * dialog at most once, because the shown flag is saved right after the dialog appears.
     */
    public void dotButtonPressed(View view) {
        LCDView curView = inputMode == InputMode.Weight ? weightView : bodyFatView;
        boolean succeeded = curView.startDecimalInput();
        if (succeeded) {
            curView.setShouldResetBeforeAppending(false);
            if (settings.isSoundOn()) {
                if(pushSoundIds != null && 0 < pushSoundIds.length) {
                    soundPool.play(pushSoundIds[0],1.0f,1.0f,0,0,1);
                }
            }
        } else {
            if(!settings.hasShownDecimalPointAdvice()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_decimal_point_advice)
                        .setMessage(R.string.message_decimal_point_advice)
                        .setPositiveButton("OK", null);
                builder.show();
                settings.setHaveShownDecimalPointAdvice(true);
            }
        }
    }

    /**
     * As with the other navigation buttons, setting leavingForActivity keeps onStop from clearing
     * the typed input.
     */
    public void exportButtonPressed(View view) {

        //
        // Set export activity transition
        //
        leavingForActivity = true;
        Intent activityIntent = new Intent(this, ExportActivity.class);
        startActivity(activityIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    /**
     * Opens the graph for browsing, with no new plot and not from input, after logging a transit
     * event.
     */
    public void graphButtonPressed(View view) {
        //Firebase
        Bundle params = new Bundle();
        params.putString("from", "input_view");
        params.putString("to", "graph_view");
        params.putString("part", "graph_icon");
        analytics.logEvent("transit", params);
        openGraphActivity(null, false, false);
    }

    /**
     * The info screen is opened without a request code, so it returns no result here.
     */
    public void infoButtonPressed(View view) {
        //
        // Set info activity transition
        //
        leavingForActivity = true;
        Intent activityIntent = new Intent(this, InfoActivity.class);
        startActivity(activityIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    public void numButtonPressed(View view) {
        LCDView curView = inputMode == InputMode.Weight ? weightView : bodyFatView;
        // pendingReset is set by clearButtonPressed and timePickerButtonPressed. The first digit
        // typed afterwards clears the display before it is appended.
        if (pendingReset) {
            pendingReset = false;
            curView.resetValue();
        }

        // The tag holds the digit as text, and that number also indexes the push sound for the
        // digit.
        String tag = (String) view.getTag();
        int input = tag != null ? Integer.parseInt(tag) : -1;
        boolean succeeded = curView.appendDigit(input);
        if (succeeded) {
            // Any accepted digit disables clear, which onStart offers only for an empty display.
            clearButton.setEnabled(false);
            clearButton.setAlpha(0.5f);
            // The alert icon goes off once body fat is above zero.
            if(inputMode == InputMode.BodyFat && 0.0001 < bodyFatView.getMainValueScaled()) {
                setAlertIconOff();
            }
            if (settings.isSoundOn()) {
                if(pushSoundIds != null && 0 < pushSoundIds.length) {
                    soundPool.play(pushSoundIds[input],1.0f,1.0f,0,0,1);
                }
            }
        }
    }

    /**
     * Checks the active display and saves. A weight must be 10000 to 300000 after pounds
     * conversion, rounded here: 22000 gives 9979 and is rejected. With body fat on, the first OK
     * moves to the body fat display and saving waits for the second OK. Body fat must be 0 or 1000
     * to 89000, and 0 saves the weight alone.
     */
    public void okButtonPressed(View view) {
        TimedValue value = null;
        boolean resetBodyFat = false;

        if (inputMode == InputMode.Weight) {
            int weight = weightView.getMainValue();
            if(settings.isWeightUnitPounds()) {
                weight = Math.round(weight * 0.45359236f);
            }
            if (weight < 10000 || 300000 < weight) {
                if (settings.isSoundOn()) {
                    soundPool.play(errorSoundId, 1.0f, 1.0f, 0, 0, 1);
                }
                weightView.resetValue();
                return;
            }

            if (settings.isBodyFatOn()) {
                switchMode(InputMode.BodyFat, true);
            } else {
                value = saveRecord();
            }
        } else {
            int bodyFat = bodyFatView.getMainValue();
            // An empty body fat is allowed. It is saved as weight only and flagged, so the
            // turn-off advice can be considered below.
            if(bodyFat < 0.0001) {
                resetBodyFat = true;
            } else if (bodyFat < 1000 || 89000 < bodyFat) {
                if (settings.isSoundOn()) {
                    soundPool.play(errorSoundId, 1.0f, 1.0f, 0, 0, 1);
                }
                bodyFatView.resetValue();
                setAlertIconOn();
                return;
            }

            value = saveRecord();
        }

        if (value != null) {
            // A main date means the value was entered for a chosen time rather than for now.
            boolean isFromPast = weightView.getMainDate() != null;
            if (0 < editTime) {
                // The returned time is the picked date if one was chosen, else the original time.
                // The button is disabled so a second tap cannot save again before finish.
                long time = (null != pickedDate) ? pickedDate.getTime() : editTime;
                Intent intent = new Intent();
                intent.putExtra("EDITED_TIME", time);
                setResult(-1, intent);
                view.setEnabled(false);
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
            } else if (resetBodyFat && settings.isBodyFatOn() && !settings.hasShownTurnOffBodyFatAdvice()
                    && weightRecords.hasEnoughRecords()) {
                final TimedValue plot = value;
                final boolean hasDate = isFromPast;
                showUnsavedDialog(new Runnable() {
                    @Override
                    public void run() {
                        openGraphActivity(plot, true, hasDate);
                    }
                });
            } else {
                // The OK button is disabled while the graph opens, so a second tap cannot store
                // the value twice.
                view.setEnabled(false);
                openGraphActivity(value, true, isFromPast);
            }
        }
    }

    // -------------------------------------------------------------
    // Intent callback methods
    // -------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers this before onResume, so anything set here is already in place when
        // onResume calls handleIncomingIntent.
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a time of 0 clears pickedDate, so the display goes back to the edit
        // time or to now.
        if (0 == requestCode) { // 日時選択
            if (Activity.RESULT_OK == resultCode) {
                long pickTime = data.getLongExtra("PICKED_DATE", 0);
                if(0 == pickTime) {
                    pickedDate = null;
                } else {
                    pickedDate = new Date(pickTime);
                }
            } else {
                pickedDate = null;
            }
        } else if (1 == requestCode) { // ロック設定+認証
            // After a good unlock the panel is shown at once. The onResume that follows finds it
            // visible and only refreshes the display.
            if (Activity.RESULT_OK == resultCode) {
                passcodeChecked = true;
                handleIncomingIntent(false);
            }
        } else if (2 == requestCode || 3 == requestCode) {
            // ロック設定
            if (Activity.RESULT_OK == resultCode) {
                // Setting a new passcode in either configuration screen counts as having entered
                // it, so the unlock screen does not appear right after.
                if(data.getBooleanExtra("NEW_PASSCODE_SET", false)) {
                    passcodeChecked = true;
                }
            }
        }
    }

    // -------------------------------------------------------------
    // other private methods
    // -------------------------------------------------------------

    private void onRemoteConfigFetched(FirebaseRemoteConfig remoteConfig, Task<Boolean> task) {
        // A failed fetch changes nothing. The "new" images appear only when the fetched version is
        // higher than the one stored when the coupon screen was last opened.
        if (task.isSuccessful()) {
            otokuContentVersion = remoteConfig.getLong("otoku_content_version");
            if (settings.getOtokuContentVersion() < otokuContentVersion) {
                otokuButton.setImageResource(R.drawable.otoku_button_new);
                otokuBadgeButton.setImageResource(R.drawable.otoku_badge_new);
            }
        }
    }

    /**
     * The completion of MobileAds init is ignored. The banner is created at once at the adaptive
     * size, added to adContainer and loaded.
     */
    private void initAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        String adFuseId = "YOUR_AD_NETWORK_ID";
        AdInitializer.initialize(this, new AdInitConfig(adFuseId));

        adView = new AdView(this);
        adContainer.addView(adView);
        adView.setAdSize(getAdSize());
        AdRequest.Builder builder = new AdRequest.Builder();
        String adUnitId = "YOUR_AD_UNIT_ID";
        adView.setAdUnitId(adUnitId);
        adView.loadAd(builder.build());
    }

    /**
     * Fills the sub readings with the records the store returns as lying before the timestamp. If
     * there is no earlier weight, body fat is not looked up either. The pounds conversion
     * truncates, as in onCreate.
     */
    private void showRecordAt(long timestamp) {
        TimedValue beforeWeight = weightRecords.getWeightBefore(timestamp);
        if (beforeWeight == null) {
            return;
        }
        int beforeWeightValue = beforeWeight.value;
        if(settings.isWeightUnitPounds()) {
            beforeWeightValue /= 0.45359236f;
        }
        weightView.setSubReading(beforeWeight.timestamp, beforeWeightValue);

        if (settings.isBodyFatOn()) {
            TimedValue beforeBodyFat = weightRecords.getBodyFatBefore(timestamp);
            if (beforeBodyFat != null) {
                bodyFatView.setSubReading(beforeBodyFat.timestamp, beforeBodyFat.value);
            }
        }
    }

    /**
     * With maxStreams 1, only one sound plays at a time. Digit sounds are found by the names
     * push_0 to push_9, so pushSoundIds[d] is the sound for digit d.
     */
    private void loadSounds() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        saveSoundId = soundPool.load(this, R.raw.input_save, 1);
        switchSoundId = soundPool.load(this, R.raw.input_switch, 1);
        errorSoundId = soundPool.load(this, R.raw.input_error, 1);

        pushSoundIds = new int[10];
        for(int i = 0; i < 10; i++) {
            int resourceId = getResources().getIdentifier("push_" + String.valueOf(i), "raw", getPackageName());
            pushSoundIds[i] = soundPool.load(this, resourceId, 1);
        }
    }

    /**
     * Slides the two displays over 350 ms. In weight mode the weight display sits at 0 and body
     * fat one height below it. In body fat mode the weight display moves one height up and its
     * panel fades out. The weight panel is made visible first, so its fade back in can be seen.
     */
    private void switchMode(final InputMode mode, boolean animation) {
        inputMode = mode;

        float newWeightY;
        float newBodyFatY;
        float newWeightAlpha;
        if (mode == InputMode.Weight) {
            newWeightY = 0.0F;
            newBodyFatY = weightView.getHeight();
            newWeightAlpha = 1.0F;

            weightPanel.setVisibility(View.VISIBLE);
        } else {
            bodyFatView.setMainDate(weightView.getMainDate()); //体重入力で選択された日付を体脂肪入力に引き継ぐ

            newWeightY = -weightView.getHeight();
            newBodyFatY = 0.0F;
            newWeightAlpha = 0.0F;

            if(settings.isSoundOn()) {
                soundPool.play(switchSoundId,1.0f,1.0f,0,0,1);
            }
        }
        long duration = 350L;

        weightView.animate().translationY(newWeightY).setDuration(duration);
        bodyFatView.animate().translationY(newBodyFatY).setDuration(duration);
        // The listener is attached only to the panel fade. Because all three animations share one
        // duration, its end marks when the switch is finished: tabs are reselected, an empty body
        // fat turns the alert on, and the weight panel is removed from layout.
        weightPanel.animate().alpha(newWeightAlpha).setDuration(duration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                weightTabIcon.setSelected(mode == InputMode.Weight);
                bodyFatTabIcon.setSelected(mode == InputMode.BodyFat);
                if (mode == InputMode.BodyFat) {
                    if(bodyFatView.getMainValueScaled() < 0.0001) {
                        setAlertIconOn();
                    }
                    weightPanel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void setAlertIconOff() {
        alertButton.setImageResource(R.drawable.input_alert_off);
    }

    private void setAlertIconOn() {
        alertButton.setImageResource(R.drawable.input_alert_on);
    }

    /**
     * The drawable names come from string resources, which can differ per locale. A name with no
     * drawable gives id 0 and leaves the layout's image in place.
     */
    private void loadTabIcons() {
        String imageName = getString(R.string.input_weight_tab_icon);
        int imageResource = getResources().getIdentifier(imageName, "drawable", getPackageName());
        if (0 != imageResource) {
            weightTabIcon.setImageDrawable(getResources().getDrawable(imageResource));
        }

        imageName = getString(R.string.input_body_fat_tab_icon);
        imageResource = getResources().getIdentifier(imageName, "drawable", getPackageName());
        if (0 != imageResource) {
            bodyFatTabIcon.setImageDrawable(getResources().getDrawable(imageResource));
        }
    }

    /**
     * Opens the unlock screen as request 1. leavingForActivity keeps onStop from forgetting the
     * input while the unlock screen is in front.
     */
    private void openUnlockActivity() {
        leavingForActivity = true;
        Intent intent = new Intent(this, UnlockActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * The past-data flag is forced to true whenever the weight display has a main date. pickedDate
     * is cleared so the next refresh shows the current time. After a save, the save sound plays
     * and the record counts are logged, read after the store was updated. Extra events mark the
     * 1st, 3rd and 10th weight and the first body fat.
     */
    private void openGraphActivity(TimedValue newPlot, boolean fromDataInput, boolean newDataIsFromPast) {
        leavingForActivity = true;
        Intent intent = new Intent(this, GraphActivity.class);
        intent.putExtra("OPEN_WITH_DATA_INPUT", fromDataInput);
        intent.putExtra("OPEN_WITH_PAST_DATA_INPUT", newDataIsFromPast);

        if (weightView.getMainDate() != null) {
            intent.putExtra("OPEN_WITH_PAST_DATA_INPUT", true);
        }
        if (newPlot != null) {
            intent.putExtra("NEW_PLOT_TIME", newPlot.timestamp);
            intent.putExtra("NEW_PLOT_VALUE", newPlot.value);
        }
        pickedDate = null;
        if (fromDataInput && settings.isSoundOn()) {
            soundPool.play(saveSoundId, 1.0f, 1.0f, 0, 0, 1);
        }

        if(fromDataInput) {
            Bundle params = new Bundle();
            int weightRecordCount = weightRecords.weightCount();
            int bodyFatRecordCount = weightRecords.bodyFatCount();
            params.putInt("record_weight_count", weightRecordCount);
            params.putInt("record_body_fat_count", bodyFatRecordCount);
            analytics.logEvent("record", params);

            if(weightRecordCount == 1) {
                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "record_weight_first_count", null);
            } else if(weightRecordCount == 3) {
                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "record_weight_3count", null);
            } else if(weightRecordCount == 10) {
                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "record_weight_10count", null);
            }

            if(bodyFatRecordCount == 1) {
                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "record_body_fat_first_count", null);
            }
        }

        startActivity(intent);
        overridePendingTransition(R.anim.graph_enter, R.anim.graph_exit);
    }

    /**
     * Clears both displays fully; called from onCreate and from onStop.
     */
    private void resetViews() {
        weightView.resetAll();
        bodyFatView.resetAll();
    }

    /**
     * loadTabIcons needs the two tab views found just above it. adContainer must be bound here
     * before initAds runs.
     */
    private void bindViews() {
        inputPanel = findViewById(R.id.lcd_input_section);
        weightView = findViewById(R.id.lcd_input_weight);
        bodyFatView = findViewById(R.id.lcd_input_body_fat);
        alertButton = findViewById(R.id.button_alert);
        backButton = findViewById(R.id.button_back_lcd);
        weightPanel = findViewById(R.id.panel_left_information);
        subPanel = findViewById(R.id.layout_sub_data_panel);
        weightTabIcon = findViewById(R.id.image_button_weight);
        bodyFatTabIcon = findViewById(R.id.image_button_body_fat);
        loadTabIcons();

        clearButton = findViewById(R.id.input_clear_button);
        prevButton = findViewById(R.id.input_prev_button);
        nextButton = findViewById(R.id.input_next_button);
        otokuButton = findViewById(R.id.input_otoku_button);
        otokuBadgeButton = findViewById(R.id.input_otoku_badge);
        graphButton = findViewById(R.id.button_graph);

        editBanner = findViewById(R.id.layout_edit_banner);
        editBannerText = findViewById(R.id.text_edit_banner);
        closeEditButton = findViewById(R.id.button_back);
        timePickerButton = findViewById(R.id.button_time_picker_lcd);

        adContainer = findViewById(R.id.ad_banner_container);
    }

    /**
     * With forceVisible, the panel fades from 0 to 1 over 200 ms; otherwise it appears fully
     * opaque at once.
     */
    private void showInputPanel(boolean forceVisible) {
        if (forceVisible) {
            inputPanel.setAlpha(0);
            inputPanel.animate().alpha(1.0f).setDuration(200);
        } else {
            inputPanel.setAlpha(1.0f);
        }
        inputPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Both buttons and a cancel go on to onProceed, so the graph opens whatever the user picks.
     * The positive button also turns off the unsaved warning setting. The shown flag is saved as
     * soon as the dialog appears.
     */
    private void showUnsavedDialog(final Runnable onProceed) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.message_body_fat_off_advice)
                .setTitle(R.string.title_body_fat_off_advice);
        alertDialogBuilder.setPositiveButton(R.string.input_button_dont_show_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settings.setShowUnsavedWarning(false);
                if (onProceed != null) {
                    onProceed.run();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.input_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onProceed != null) {
                    onProceed.run();
                }
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onProceed != null) {
                    onProceed.run();
                }
            }
        });
        alertDialogBuilder.create().show();
        settings.setHasShownTurnOffBodyFatAdvice(true);
    }

    /**
     * The display date is the picked date, else the edit time, else null for now. A null main date
     * is what saveRecord reads as input for the current time. Body fat gets the date only when it
     * is enabled. The weight unit comes from settings, and body fat is always shown in %.
     */
    private void refreshDisplay() {

        Date showDate = pickedDate;
        if (null == showDate) {
            if (0 < editTime) {
                showDate = new Date(editTime);
            }
        }
        long timestamp = showDate != null ? showDate.getTime() : System.currentTimeMillis();
        showRecordAt(timestamp);
        weightView.setMainDate(showDate);
        if(settings.isBodyFatOn()) {
            bodyFatView.setMainDate(showDate);
        }

        weightView.setUnit(settings.getWeightUnit());
        weightView.updateDisplay();
        bodyFatView.setUnit("%");
        bodyFatView.updateDisplay();

        // Tab selection follows the current mode, so it stays correct after a switch that happened
        // while the screen was away.
        if(inputMode == InputMode.Weight) {
            weightTabIcon.setSelected(true);
            bodyFatTabIcon.setSelected(false);
        } else {
            weightTabIcon.setSelected(false);
            bodyFatTabIcon.setSelected(true);
        }
    }

    /**
     * Records four settings as Firebase user properties with the string values "true" or "false".
     * The passcode counts as on when it is above 0.
     */
    private void logSettings() {
        String isBodyFatOnStr = settings.isBodyFatOn() ? "true" : "false";
        analytics.setUserProperty("is_body_fat_on", isBodyFatOnStr);
        String isWomenNoteOnStr = settings.isWomenNoteOn() ? "true" : "false";
        analytics.setUserProperty("is_women_note_on", isWomenNoteOnStr);
        String isPasscodeOnStr = settings.getPassCode() > 0 ? "true" : "false";
        analytics.setUserProperty("is_pass_code_on", isPasscodeOnStr);
        String isReminderOnStr = settings.isReminderOn() ? "true" : "false";
        analytics.setUserProperty("is_reminder_on", isReminderOnStr);
    }

    // -------------------------------------------------------------

    public void timePickerButtonPressed(View view) {
        // Setting all three flags keeps onStop from clearing the input or ending an edit, and
        // makes the first digit after returning replace the display. The picker opens at the shown
        // date or at now. BASE_TIME is the edit time in edit mode and now otherwise, and the
        // result comes back as request 0.
        leavingForActivity = true;
        timePickerOpened = true;
        pendingReset = true;
        Date mainDate = weightView.getMainDate();
        long pickerTime = mainDate != null ? mainDate.getTime() : System.currentTimeMillis();
        long baseTime = (0 < editTime) ? editTime : System.currentTimeMillis();
        Intent intent = new Intent(this, TimePickerActivity.class);
        intent.putExtra("INITIAL_TIME", pickerTime);
        intent.putExtra("BASE_TIME", baseTime);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }
}
