/*
 * Hosts the main weight graph screen: it reads the launching intent, picks how many days the graph
 * shows and where it is centred, and fills the speech-bubble message view. GraphView, MessageView
 * and GoogleDocsClient call back into it through the interfaces it implements, and each child
 * screen (input, note, share, help, ad content) is started with its own request code that
 * onActivityResult dispatches on. The flag launchingSubActivity is shared between every launch and
 * onStop, so that leaving for another app closes this screen while opening a child screen does
 * not. Remote config and ads are set up at the end of onCreate and decide whether the ad buttons
 * appear.
 */
package jp.belrovan.simpleweight.graph;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;



import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.Region;
import app.measure.SpeechBubble;
import app.measure.TimedValue;
import app.measure.UiUtils;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Date;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.adcontent.AdContentActivity;
import jp.belrovan.simpleweight.common.view.MessageView;
import jp.belrovan.simpleweight.config.ConfigActivity;
import jp.belrovan.simpleweight.export.GoogleDocsClient;
import jp.belrovan.simpleweight.help.HelpActivity;
import jp.belrovan.simpleweight.input.InputActivity;
import jp.belrovan.simpleweight.note.Note;
import jp.belrovan.simpleweight.note.NoteActivity;
import jp.belrovan.simpleweight.share.ShareActivity;

import messages.MessageFactory;

import app.notes.NoteStore;

import p2.AdInitConfig;
import p2.AdInitializer;



import static android.text.format.DateUtils.DAY_IN_MILLIS;

/**
 * Every GraphView delegate, sync and message callback below runs on this activity, so each can
 * touch the views and flags without extra locking.
 */
public class GraphActivity extends Activity implements
    GraphView.GraphDelegate,
    GoogleDocsClient.SyncListener,
    MessageView.MessageViewListener {

    /**
     * Set from the intent extras, from onPlotEdit, or from an input result; it centres the window
     * and is selected after the first layout.
     */
    private TimedValue selectedPlot;
    private Note selectedNote;
    /**
     * Remote config replaces this value once a fetch succeeds; until then the ad buttons stay
     * hidden.
     */
    private String adContentUrl = "https://app-site.example/";
    private String adGiftUrl = "https://app-site.example/";

    private GraphView graphView;
    private MeasurementStore database;
    private MessageView messageView;
    private HorizontalScrollView rangeScrollView;
    private AdView adView;
    private FrameLayout adContainer;
    private ImageButton rangeLongestButton;
    private ImageButton rangeLongButton;
    private ImageButton rangeMediumButton;
    private ImageButton rangeShortButton;
    private ImageButton rangeShorterButton;
    private ImageButton rangeShortestButton;
    private ImageButton rangeMinButton;
    private ImageButton adContentButton;
    private ImageButton adGiftButton;
    private NoteStore noteRepository;
    private GoogleDocsClient backupManager;
    private AppSettings settings;

    private final String logTag = "GraphAcrivity";

    private boolean openedWithDataInput;
    private boolean openedWithPastDataInput;
    /**
     * True only between onResume and onPause; showRatingDialog opens the dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * While an edit is in progress, onEditHidden does not advance the message list; each input
     * result (request 220) clears the flag.
     */
    private boolean editing;
    /**
     * Set before every child activity is started, so that the onStop that follows does not finish
     * this screen; onStop clears it again afterwards.
     */
    private boolean launchingSubActivity;
    private boolean reloadPending;
    /**
     * Set by updateRatingFlag and used up in onMessageShown when the rating tip bubble appears.
     */
    private boolean ratingPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settings = AppSettings.getInstance(this);
        database = MeasurementStore.getInstance(this);
        noteRepository = NoteStore.getInstance(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_graph);

        // initViews must run first, because initAds adds the banner into adContainer and the lines
        // below hide buttons that initViews looks up.
        initViews();
        initAds();

        // Default state hidden until config fetch decides
        adContentButton.setVisibility(View.GONE);
        adGiftButton.setVisibility(View.GONE);

        Intent intent = this.getIntent();
        long newPlotTime = intent.getLongExtra("NEW_PLOT_TIME", 0);
        int newPlotValue = intent.getIntExtra("NEW_PLOT_VALUE", 0);
        openedWithDataInput = intent.getBooleanExtra("OPEN_WITH_DATA_INPUT", false);
        openedWithPastDataInput = intent.getBooleanExtra("OPEN_WITH_PAST_DATA_INPUT", false);
        // A new plot is kept only if its time is positive and its value lies in 10000..300000
        // inclusive; otherwise selectedPlot stays null and the graph scrolls to the end instead.
        if (newPlotTime > 0 && 10000 <= newPlotValue && newPlotValue <= 300000) {
            selectedPlot = new TimedValue(newPlotTime, newPlotValue);
        }

        long now = new Date().getTime();
        int daysOnScreen = settings.getLastNumDaysPerScreen();
        // The saved range is used only when the option is on and it lies within 2..1095 days.
        // Otherwise the graph's own count is taken, and if that is 0 the count comes from the age
        // of the focus plot: 10 days old gives 7 < 10 ≤ 31, so 31 days; 40 days old gives 90. With
        // no focus plot the count stays 0.
        if (!settings.isSaveLastGraphRangeOn() || daysOnScreen <= 1 || daysOnScreen > 365 * 3) {
            daysOnScreen = graphView.getNumDaysPerScreen();
            if (daysOnScreen == 0) {
                TimedValue focus = (selectedPlot == null || selectedPlot.timestamp <= 0)
                        ? database.getLatest()
                        : selectedPlot;
                if (focus != null) {
                    long daysBetween = (now - focus.timestamp) / DAY_IN_MILLIS;
                    if (31 < daysBetween) {
                        daysOnScreen = 90;
                    } else if (7 < daysBetween) {
                        daysOnScreen = 31;
                    } else {
                        daysOnScreen = 7;
                    }
                }
            }
        }
        selectRangeButton(daysOnScreen);

        // When no plot is selected, 0 is passed as the centre time.
        long viewCenterTime = selectedPlot != null ? selectedPlot.timestamp : 0;
        graphView.setWindowAround(viewCenterTime, daysOnScreen);

        long messageTime = selectedPlot != null ? selectedPlot.timestamp : 0;
        ArrayList<SpeechBubble> messages = MessageFactory.createMessages(
            this,
            messageTime,
            openedWithDataInput,
            openedWithPastDataInput,
            getResources());
        messageView.setMessageList(messages);

        // The rating check compares the new value with the weight stored before it, so a first
        // entry with no earlier weight never sets the flag.
        if (openedWithDataInput && newPlotTime > 0) {
            TimedValue prevValue = database.getWeightBefore(newPlotTime);
            if (prevValue != null) {
                updateRatingFlag(newPlotValue, prevValue.value);
            }
        }

        if (reloadPending) {
            reloadPending = false;
        }

        // The client is created lazily and only on launches that follow data input. The sync
        // result comes back through onQueryResult, which starts the upload.
        if (settings.isAutoExportOn() && openedWithDataInput) {
            if (backupManager == null) {
                backupManager = new GoogleDocsClient(this, this);
            }
            if (backupManager.ensureAccountSelected()) {
                backupManager.syncFromDrive();
            } else {
                Toast.makeText(this, getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
            }
        }

        // The reminder hint fires only when the third weight has just been entered, reminders are
        // off and the hint was never shown before. Marking it shown right after display keeps it
        // from appearing again.
        if (openedWithDataInput && !settings.isReminderOn() && !settings.isShownReminderOn()
            && database.weightCount() == 3) {
            // hint to enable reminders
            final Context ctx = this;
            AlertDialog.Builder catBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.title_cat_day)
                .setMessage(R.string.cat_day)
                .setPositiveButton(R.string.button_ok, null)
                .setNegativeButton(R.string.button_cat_day_setup,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchingSubActivity = true;
                            Intent configIntent = new Intent(ctx, ConfigActivity.class);
                            startActivityForResult(configIntent, 2);
                            overridePendingTransition(R.anim.next_activity_start, R.anim.slide_out_left);
                        }
                    });
            catBuilder.create().show();

            settings.setShownReminderOn(true);
        }

        // 6 * 60 * 60 = 21600 seconds between fetches. The completion listener is scoped to this
        // activity, so it is dropped if the activity stops before the fetch finishes.
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(6 * 60 * 60)
            .build());
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> applyRemoteConfig(remoteConfig, task));
    }

    /**
     * Opens the note for the plot under the cursor. If there is none it falls back to the latest
     * stored weight, and if that is missing too it uses time 0.
     */
    public void noteButtonPressed(View arg) {
        TimedValue plotToOpen = graphView.getCurrentPlot();
        long targetTime;
        if (plotToOpen != null) {
            targetTime = plotToOpen.timestamp;
        } else {
            TimedValue fallback = database.getLatest();
            targetTime = (fallback != null && 0 < fallback.timestamp) ? fallback.timestamp : 0;
        }
        openNote(targetTime);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Dispatch by request code: 220 input edit, 230 note, 240 share, 400 help, 500 ad content.
        // In each branch the result codes checked here (555, 4444, 44, 223) finish this screen.
        if (requestCode != 220) {
            if (requestCode != 230) {
                if (requestCode != 240) {
                    if (requestCode != 400) {
                        if (requestCode == 500 && resultCode == 555) {
                            this.finish();
                        }
                    } else if (resultCode == 4444) {
                        this.finish();
                    }
                } else if (resultCode == 44) {
                    this.finish();
                }
            } else {
                // Layers and their notes are refreshed for every note result before the result
                // code is checked, since the note screen may have changed any of them.
                graphView.refreshLayers();
                if (resultCode == 233) {
                    openShare();
                } else if (resultCode == 44) {
                    this.finish();
                } else if (data != null) {
                    // A positive note time from the note screen moves the selection to that exact
                    // weight and shows its note; if no weight matches that time, nothing changes.
                    long returnedNote = data.getLongExtra("LAST_OPENED_NOTE_TIME", 0);
                    if (0 < returnedNote) {
                        TimedValue value = database.findWeightExact(returnedNote);
                        if (value != null) {
                            graphView.selectPlot(value, true, false);
                            loadNoteForPlot(value);
                        }
                    }
                }
            }
        } else {
            // For input results, 223 finishes the screen and 222 changes nothing; any other code
            // refreshes the layers and reselects the plot.
            if (resultCode == 223) {
                finish();
            } else if (resultCode != 222) {
                graphView.refreshLayers();
                if (data != null) {
                    long edited = data.getLongExtra("EDITED_TIME", 0);
                    if (0 < edited) {
                        // selectedPlot is replaced only when EDITED_TIME is positive. Otherwise it
                        // keeps the plot stored by onPlotEdit.
                        selectedPlot = database.findWeightExact(edited);
                    }
                    if (selectedPlot != null) {
                        graphView.selectPlot(selectedPlot, false, false);
                        loadNoteForPlot(selectedPlot);
                        // Posting the bubble to the message view's queue makes it show after the
                        // selection and note updates above have been handled, not in the middle of
                        // the result callback.
                        final SpeechBubble text = new SpeechBubble();
                        text.text = String.format(
                            this.getString(R.string.info_new_data),
                            DateUtils.formatShortDate(new Date(selectedPlot.timestamp), this.getResources()));
                        text.durationMillis = 3000;
                        messageView.post(new Runnable() {
                            @Override
                            public void run() {
                                messageView.showMessageDelayed(text);
                            }
                        });
                    }
                }
            }
            // Reached for every input result, including 223 and 222, so editing never stays set
            // after the input screen returns.
            this.editing = false;
        }
    }

    /**
     * The note screen answers through request code 230, and onActivityResult reads
     * LAST_OPENED_NOTE_TIME from its result.
     */
    private void openNote(long plotTime) {
        launchingSubActivity = true;
        Intent intent = new Intent(this, NoteActivity.class);
        intent.putExtra("CURRENT_PLOT_TIME", plotTime);
        this.startActivityForResult(intent, 230);
        this.overridePendingTransition(R.anim.next_activity_start, R.anim.slide_out_left);
    }

    private void openShare() {
        launchingSubActivity = true;
        Intent intent = new Intent(this, ShareActivity.class);
        this.startActivityForResult(intent, 240);
        this.overridePendingTransition(R.anim.next_activity_start, R.anim.slide_out_left);
    }

    /**
     * getOrCreateNote always returns a note object to check. A note with text opens as a note
     * bubble; an empty or missing one dismisses the current bubble and shows the short info
     * message instead.
     */
    private void loadNoteForPlot(TimedValue plot) {
        if (plot == null) return;
        selectedNote = noteRepository.getOrCreateNote(plot.timestamp);
        if (selectedNote != null && selectedNote.text != null && 0 < selectedNote.text.length()) {
            showNoteMessage();
        } else {
            showInfoMessage(true);
        }
    }

    /**
     * Called after a delete. When no weights are left, the list is replaced by this bubble
     * followed by a menu hint; otherwise the single bubble is shown with a delay.
     */
    private void showPlotAddedMessage(Date plotDate) {
        String plotTimeText = DateUtils.formatShortDate(plotDate, this.getResources());
        String newMessage = String.format(this.getString(R.string.info_plot_added), plotTimeText);
        SpeechBubble text = new SpeechBubble();
        text.persistent = false;
        text.text = newMessage;
        text.durationMillis = 3000;
        if (!database.hasWeights()) {
            ArrayList<SpeechBubble> list = new ArrayList<>();
            SpeechBubble hint = new SpeechBubble();
            hint.text = this.getString(R.string.hint_menu);
            list.add(text);
            list.add(hint);
            messageView.setMessageList(list);
        } else {
            messageView.showMessageDelayed(text);
        }
    }

    /**
     * Sets the flag only if no review request version has been stored yet (still 0), the new value
     * is below the previous one, more than 10 weights exist and the day streak is at least 5. For
     * example, 11 weights with a 5-day streak and a drop from 70000 to 69800 qualifies.
     */
    private void updateRatingFlag(int plotValue, int previousValue) {
        if (settings.getLastReviewRequestVersion() == 0 && plotValue < previousValue && 10 < database
            .weightCount() && 5 <= database.consecutiveDayStreak()) {
            ratingPending = true;
        }
    }

    /**
     * With dismissAfter false, null is passed, so the current bubble is dismissed and nothing
     * replaces it.
     */
    private void showInfoMessage(boolean dismissAfter) {
        final SpeechBubble text = dismissAfter ? new SpeechBubble() : null;
        if (dismissAfter) {
            text.text = this.getString(R.string.info_enjoy);
            text.durationMillis = 1500;
        }
        messageView.dismissMessage(text, true);
    }

    private void showNoteMessage() {
        if (selectedNote == null) return;
        SpeechBubble text = new SpeechBubble();
        text.text = this.getString(R.string.info_note_open);
        messageView.showNote(selectedNote, text, true);
    }

    /**
     * ratingPending has already been cleared by the caller, so if the screen is not resumed the
     * request is dropped rather than retried. Storing the version code makes the stored value
     * nonzero, so updateRatingFlag never sets the flag again.
     */
    private void showRatingDialog() {
        if (resumed) {
            String title = this.getString(R.string.rate_title);
            String desc = this.getString(R.string.rate_description);
            String declinelabel = this.getString(R.string.no_thanks);
            String rateLabel = this.getString(R.string.rate_now);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(desc)
                .setNegativeButton(declinelabel, null)
                .setPositiveButton(rateLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=jp.belrovan.simpleweight");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        GraphActivity.this.startActivity(intent);
                    }
                });
            AlertDialog dialog = builder.create();
            dialog.show();
            settings.setLastReviewRequestVersion(UiUtils.getVersionCode(this));
        }
    }

    /**
     * A failed fetch returns early, leaving the default URLs and both buttons hidden. The content
     * button shows the new-item icon when the fetched URL differs from the last one opened, and
     * the gift button is shown only for a non-empty URL.
     */
    private void applyRemoteConfig(FirebaseRemoteConfig remoteConfig, Task<Boolean> task) {
        if (!task.isSuccessful()) return;
        adContentUrl = remoteConfig.getString("ad_content_url");
        adGiftUrl = remoteConfig.getString("ad_gift_url");
        boolean showAds = remoteConfig.getBoolean("should_show_ad_content");
        adContentButton.setVisibility(showAds ? View.VISIBLE : View.GONE);
        if (!adContentUrl.equals(settings.getLastAdContentUrl())) {
            adContentButton.setImageResource(R.drawable.ic_ad_new);
        }
        adGiftButton.setVisibility(!adGiftUrl.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
    }

    /**
     * A stop not caused by one of this screen's own launches finishes it. Clearing the flag
     * afterwards means the next such stop finishes it too.
     */
    @Override
    protected void onStop() {
        super.onStop();
        graphView.resetTouchDown();
        if (!launchingSubActivity) {
            this.finish();
        }
        launchingSubActivity = false;
    }

    @Override
    public void onTimeSelected(long timestamp) {
        openNote(timestamp);
    }

    public void onNoPlotSelected() {

    }

    @Override
    public void onPlotTapped() {

        if (1 < graphView.getAverageRange()) {
            return;
        }
        loadNoteForPlot(graphView.getCurrentPlot());
    }

    @Override
    public void onPlotDelete(final long timestamp) {

        String dateValue = DateUtils.formatShortDate(new Date(timestamp), this.getResources());
        String text = String.format(this.getString(R.string.delete_long), dateValue);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(this.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (GraphActivity.this.deletePlot(timestamp)) {
                    graphView.reloadData();
                    graphView.refreshLayers();
                    GraphActivity.this.showPlotAddedMessage(new Date(timestamp));
                }
            }
        });
        builder.setNegativeButton(this.getString(R.string.no_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                GraphActivity.this.messageView.advance();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                GraphActivity.this.messageView.advance();
            }
        });
        builder.create().show();
    }

    @Override
    public void onPlotEdit(final long timestamp) {

        launchingSubActivity = true;
        editing = true;
        this.selectedPlot = database.findWeightExact(timestamp);
        Intent intent = new Intent(this, InputActivity.class);
        intent.putExtra("EDIT_TIME", timestamp);
        GraphActivity.this.startActivityForResult(intent, 220);
        GraphActivity.this.overridePendingTransition(R.anim.next_activity_start, R.anim.slide_out_left);
    }

    /**
     * The weight is removed first, the body-fat entry only if one exists at the same time, and
     * then the note. The method returns false as soon as a removal fails, and in that case save is
     * skipped.
     */
    private boolean deletePlot(long msTimestamp) {
        boolean deleted = database.removeWeight(msTimestamp);
        if (deleted) {
            if (database.findBodyFatExact(msTimestamp) != null) {
                deleted = database.removeBodyFat(msTimestamp);
            }
            if (deleted) {
                noteRepository.removeNoteByTime(msTimestamp, this);
            }
            if (deleted) {
                database.save(this.getApplicationContext());
            }
        }
        return deleted;
    }

    @Override
    public void onPreviewDataChanged(Region region) {

    }

    @Override
    public void onDaysChanged(int days) {
        selectRangeButton(days);
    }

    @Override
    public void onAccountPickerNeeded(Intent intent) {
        Toast.makeText(this, getString(R.string.sync_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionNeeded() {

        Toast.makeText(this, getString(R.string.required_permission), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionRationale() {

    }

    @Override
    public void onPlayServicesMissing() {
        Toast.makeText(this, getString(R.string.no_play_services), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUploadStarted() {

    }

    @Override
    public void onUploadSuccess() {
        Toast.makeText(this, this.getString(R.string.export_success), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onQueryResult(Exception e) {
        if (settings.isAutoExportOn()) {
            if (e == null) {
                backupManager.uploadExport(this.getResources());
            } else {
                Toast.makeText(this, this.getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDownloadStarted() {

    }

    @Override
    public void onImportSuccess() {

    }

    @Override
    public void onImportFailed() {
        Toast.makeText(this, this.getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExportError(Exception e) {
        Toast.makeText(this, this.getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRemoteModified(long modifiedTime) {

    }

    @Override
    public void onMessageShown(SpeechBubble text) {
        if (ratingPending && text.text.equals(this.getString(R.string.tip_rating))) {
            ratingPending = false;
            showRatingDialog();
        }
    }

    @Override
    public void onEditHidden(boolean editBoxHidden) {
        if (!editBoxHidden) {
            if (database.hasWeights()) {
                if (!editing) {
                    messageView.advance();
                }
            } else {
                SpeechBubble text = new SpeechBubble();
                text.text = this.getString(R.string.hint_menu);
                messageView.displayMessage(text);
            }
        }
    }

    @Override
    public void onEditFinished() {
        SpeechBubble text = new SpeechBubble();
        text.text = this.getString(R.string.info_done);
        messageView.displayMessage(text);
    }

    @Override
    public void onCloseClicked() {

        launchingSubActivity = true;
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("HELP_MODE", 2);
        startActivityForResult(intent, 400);
        this.overridePendingTransition(R.anim.next_activity_start, R.anim.slide_out_left);
    }

    @Override
    public void onNoPlotTapped() {

        messageView.dismissMessage(null, true);
    }

    /**
     * The layout listener runs once, after the first layout, when the graph knows its size. It
     * then selects the chosen plot or scrolls to the newest data and unregisters itself, so later
     * layouts do not move the view.
     */
    private void initViews() {
        graphView = findViewById(R.id.graph_view);
        messageView = findViewById(R.id.graph_message);
        messageView.listener = this;
        rangeScrollView = findViewById(R.id.horizontal_scroll);
        rangeLongestButton = findViewById(R.id.range_longest_button);
        rangeLongButton = findViewById(R.id.range_long_button);
        rangeMediumButton = findViewById(R.id.range_middle_button);
        rangeShortButton = findViewById(R.id.range_short_button);
        rangeShorterButton = findViewById(R.id.range_shorter_button);
        rangeShortestButton = findViewById(R.id.range_shortest_button);
        rangeMinButton = findViewById(R.id.range_min_button);
        adContentButton = findViewById(R.id.ad_content_button);
        // The gift button comes from the second min-range id in the layout.
        adGiftButton = findViewById(R.id.range_min_button2);
        graphView.setDelegate(this);
        graphView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (selectedPlot != null) {
                    graphView.selectPlot(selectedPlot, true, false);
                } else {
                    graphView.scrollToEnd();
                }
                graphView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        adContainer = findViewById(R.id.ad_container);
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example 1080 px at
     * density 2.625 gives 411.4, truncated to 411 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Depends on adContainer from initViews. The banner's size is set before the ad unit and the
     * load request.
     */
    private void initAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdInitializer.initialize(this, new AdInitConfig("00000000"));

        adView = new AdView(this);
        adContainer.addView(adView);
        adView.setAdSize(getAdSize());
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.loadAd(adRequest);
    }

    public void shareButtonPressed(View arg) {
        openShare();
    }

    /**
     * Each range button's tag holds its day count as a string, such as "31". Pressing the already
     * selected button, or one matching the current count, does nothing.
     */
    public void switchTimeRangeWithCalendarButton(View v) {
        if (v.isSelected()) return;

        int days = Integer.parseInt((String) v.getTag());
        if (graphView.getNumDaysPerScreen() == days) {
            return;
        }

        // The average is adjusted to the new range only when it already spans 7 or more days.
        if (7 <= graphView.getTraits().averageRange) {
            graphView.adjustAverage(days);
        }
        // Week labels only for ranges of 31 days or less. refreshLayers below rebuilds them.
        graphView.getTraits().monthView = days <= 31;

        long viewCenterTime = selectedPlot != null ? selectedPlot.timestamp : 0;
        graphView.setWindowAround(viewCenterTime, days);
        graphView.refreshLayers();
        // Uses the count the graph actually settled on, not the requested one, to pick the button.
        onDaysChanged(graphView.getNumDaysPerScreen());
    }

    public void backButtonPressed(View arg) {
        finish();
        overridePendingTransition(R.anim.show_back, R.anim.slide_out_right);
    }

    /**
     * Saving the URL before opening it means the next config fetch with the same URL keeps the
     * read icon.
     */
    public void adContentButtonPressed(View arg) {
        launchingSubActivity = true;
        settings.setLastAdContentUrl(adContentUrl);
        adContentButton.setImageResource(R.drawable.ic_ad_read);

        Intent intent = new Intent(this, AdContentActivity.class);
        intent.putExtra("AD_CONTENT_URL", adContentUrl);
        startActivityForResult(intent, 500);
        overridePendingTransition(R.anim.next_activity_start, R.anim.slide_out_left);
    }

    public void adPresentButtonPressed(View arg) {
        launchingSubActivity = true;
        settings.setLastAdContentUrl(adGiftUrl);

        Intent intent = new Intent(this, AdContentActivity.class);
        intent.putExtra("AD_CONTENT_URL", adGiftUrl);
        startActivityForResult(intent, 500);
        overridePendingTransition(R.anim.next_activity_start, R.anim.slide_out_left);
    }

    /**
     * Clears every range button, then selects one by threshold: above 730 days the longest, above
     * 272.5 the long, above 135 the medium, above 60.5 the short, above 19 the shorter, 4 or more
     * the shortest, below that the min. For example, 100 days selects the short button at position
     * 2, which scrolls to 80 dp.
     */
    private void selectRangeButton(int howManyDays) {
        rangeLongestButton.setSelected(false);
        rangeLongButton.setSelected(false);
        rangeMediumButton.setSelected(false);
        rangeShortButton.setSelected(false);
        rangeShorterButton.setSelected(false);
        rangeShortestButton.setSelected(false);
        rangeMinButton.setSelected(false);

        int position = 0;

        float day = howManyDays;

        if (730.0f < day) {
            rangeLongestButton.setSelected(true);
            position = 0;
        } else if (272.5f < day) {
            rangeLongButton.setSelected(true);
            position = 0;
        } else if (135 < day) {
            rangeMediumButton.setSelected(true);
            position = 1;
        } else if (60.5f < day) {
            rangeShortButton.setSelected(true);
            position = 2;
        } else if (19.0f < day) {
            rangeShorterButton.setSelected(true);
            position = 3;
        } else if (4 <= day) {
            rangeShortestButton.setSelected(true);
            position = 4;
        } else {
            rangeMinButton.setSelected(true);
            position = 4;
        }

        final int pos = position;

        // Posted so the scroll runs after the selection change has been laid out; each position
        // step is 40 dp.
        rangeScrollView.post(new Runnable() {
            @Override
            public void run() {
                rangeScrollView.scrollTo(UiUtils.dpToPx(pos * 40, rangeScrollView.getContext()), 0);
            }
        });
    }
}
