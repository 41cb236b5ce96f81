/*
 * Shows and edits the note for the time in the CURRENT_PLOT_TIME extra and steps to newer or older
 * notes from NoteStore. Two NoteView instances alternate: showNote loads the target into the one
 * not in use and slides it in while the other slides out. The first showNote waits for a global
 * layout because it needs view widths. The message view shows instructions or a weight preview for
 * the note's time. The current note is saved before each step and on finishing, and
 * finishWithResult returns RESULT_OK, 233 or 44 with the note's time in LAST_OPENED_NOTE_TIME.
 */
package jp.belrovan.simpleweight.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.Region;
import app.measure.SpeechBubble;
import app.measure.TimedValue;

import app.notes.NoteStore;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Date;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.common.view.MessageView;
import jp.belrovan.simpleweight.help.HelpActivity;

public class NoteActivity
        extends Activity
        implements NoteView.EditListener, MessageView.MessageViewListener,
                   ViewTreeObserver.OnGlobalLayoutListener {

    public final String TAG = NoteActivity.class.getSimpleName();

    private NoteView firstView;
    private NoteView secondView;
    /**
     * The NoteView showing note; saveCurrentNote reads its text, and showNote updates it together
     * with note.
     */
    private NoteView currentView;

    private TextView dateText;
    private Button prevButton;
    private Button nextButton;
    private ImageButton shareButton;
    private MessageView messageView;

    private AppSettings settings;
    private MeasurementStore plotRepository;
    private NoteStore noteRepository;

    /**
     * Read from the intent in onCreate; 0 when the extra is absent.
     */
    private long plotTime;
    private Note note;

    /**
     * Stops onGlobalLayout from showing the note again on later layout passes, since the listener
     * stays registered.
     */
    private boolean layoutDone;

    private boolean helpOpened;
    /**
     * Set by the ad listener when the banner is clicked, and cleared at the end of onStop.
     */
    private boolean adClicked;

    private FrameLayout adContainer;
    private AdView adView;

    /**
     * The anchored banner width is in dp: pixel width divided by density, so 1080 px at density
     * 3.0 gives 360.
     */
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Replaces the message list. With no weight at exactly the note's time, it lists instruction
     * 2, preceded by a 2-second hint when showHint is true. With a weight, it lists the optional
     * hint and then a 6-second preview. The preview region holds that weight, the body fat at the
     * same time, the previous weight, the latest value and the BMI for that weight.
     */
    private void showMessages(boolean showHint) {
        ArrayList<SpeechBubble> messages = new ArrayList<>();
        TimedValue latest = plotRepository.getLatest();
        TimedValue weight = plotRepository.findWeightExact(note.time);
        if (weight == null) {
            if (showHint) {
                SpeechBubble message = new SpeechBubble();
                message.durationMillis = 2000L;
                message.text = getString(R.string.msg_note_instruction_1);
                messages.add(message);
            }
            SpeechBubble message = new SpeechBubble();
            message.text = getString(R.string.msg_note_instruction_2);
            messages.add(message);
        } else {
            if (showHint) {
                SpeechBubble message = new SpeechBubble();
                message.durationMillis = 2000L;
                message.text = getString(R.string.msg_note_instruction_3);
                messages.add(0, message);
            }
            Region region = new Region();
            region.topLeft = weight;
            region.topRight = plotRepository.findBodyFatExact(weight.timestamp);
            region.bottomLeft = plotRepository.getWeightBefore(weight.timestamp);
            region.bottomRight = latest;
            region.bmi = settings.calculateBmi(weight.value);
            SpeechBubble message = new SpeechBubble();
            message.kind = SpeechBubble.BubbleKind.Preview;
            message.previewData = region;
            message.durationMillis = 6000L;
            messages.add(message);
        }
        messageView.setMessageList(messages);
    }

    /**
     * Copies the text out of the current view, trims it, puts the note into NoteStore and writes
     * the store out; it has to run before showNote changes note and currentView.
     */
    private void saveCurrentNote() {
        note.text = currentView.getText();
        if (note.text != null)
            note.text = note.text.trim();
        noteRepository.addNote(note);
        noteRepository.save(getApplicationContext());
    }

    private void finishWithResult(int result) {
        saveCurrentNote();

        Intent data = new Intent();
        if (note != null)
            data.putExtra("LAST_OPENED_NOTE_TIME", note.time);
        setResult(result, data);
        finish();
        overridePendingTransition(R.anim.dissolve_out, R.anim.dissolve_in);
    }

    /**
     * The view not in use receives targetNote. A newer target enters from the right and pushes the
     * old view left, and an older one does the reverse; with width 1080, a newer note starts at
     * 1080 and the old view ends at -1080. On the first call from onGlobalLayout the target is
     * note itself, so the times are equal: secondView is placed at 0 and firstView moves to
     * +width.
     */
    private void showNote(Note targetNote, boolean animated) {

        NoteView appearView = currentView == firstView ? secondView : firstView;
        NoteView dissolvingView = currentView == firstView ? firstView : secondView;

        appearView.setNote(targetNote);

        boolean goBack = (note.time < targetNote.time);
        float insertPos = goBack ? appearView.getWidth() : -appearView.getWidth();
        float removePos = goBack ? -appearView.getWidth() : appearView.getWidth();
        appearView.setTranslationX(insertPos);

        if (animated) {
            appearView.animate().setDuration(200).translationX(0);
            dissolvingView.animate().setDuration(200).translationX(removePos);
        } else {
            appearView.setTranslationX(0);
            dissolvingView.setTranslationX(removePos);
        }

        // note and currentView change only after the views are placed, because the date text and
        // buttons below read the new note.
        note = targetNote;
        currentView = appearView;

        updateDateText();
        updateNavButtons();
    }

    private void updateDateText() {
        String dateTimeStr;
        TimedValue weight = plotRepository.findWeightExact(note.time);
        // When a weight exists at this time, the text is its relative time plus its time of day.
        // Otherwise it is the note's relative time alone.
        if (weight != null && 0 < weight.timestamp) {
            Date date = new Date(weight.timestamp);
            dateTimeStr = DateUtils.formatRelativeTime(date, true, getResources())
                + String.format(" (%s)", DateUtils.formatTimeOfDay(date, getResources()));
        } else {
            Date date = new Date(note.time);
            dateTimeStr = DateUtils.formatRelativeTime(date, false, getResources());
        }
        dateText.setText(dateTimeStr);
    }

    /**
     * Prev is enabled only when the first weight time is earlier than the note, and next only when
     * the last weight time is later; these are weight times, while the steps use NoteStore's
     * neighbouring notes.
     */
    private void updateNavButtons() {
        long firstPlotTime = plotRepository.firstWeightTime();
        long lastPlotTime = plotRepository.lastWeightTime();
        prevButton.setEnabled(firstPlotTime < note.time);
        nextButton.setEnabled(note.time < lastPlotTime);
    }

    private void initViews() {
        messageView = findViewById(R.id.noteMessageView);
        messageView.listener = this;
        dateText = findViewById(R.id.textNoteDate);
        nextButton = findViewById(R.id.nextNoteButton);
        prevButton = findViewById(R.id.prevNoteButton);
        shareButton = findViewById(R.id.shareButton);
        firstView = findViewById(R.id.firstNoteView);
        secondView = findViewById(R.id.secondNoteView);
        firstView.setDelegate(this);
        secondView.setDelegate(this);
        currentView = firstView;
        settings = AppSettings.getInstance(this);
        plotRepository = MeasurementStore.getInstance(this);
        noteRepository = NoteStore.getInstance(this);
        // The layout callback makes the first showNote call once sizes are known.
        firstView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // The stores are obtained above because getOrCreateNote and showMessages use them, and
        // showMessages needs note.
        note = noteRepository.getOrCreateNote(plotTime);
        showMessages(true);

        adContainer = findViewById(R.id.ad_container);

        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // A banner click sets adClicked, so the stop that follows does not finish the screen.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                adClicked = true;
            }
        });
        adContainer.addView(adView);
        loadAd();
    }

    @Override
    public void onTimeSelected(long time) {
        // ignore this.
    }

    @Override
    public void onEditFinished() {
        nextButton.setEnabled(true);
        prevButton.setEnabled(true);
        nextButton.animate().setDuration(200).alpha(1);
        prevButton.animate().setDuration(200).alpha(1);
        shareButton.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * During editing the arrows, share button and banner are hidden; onEditFinished shows them
     * again and enables both arrows without checking for neighbouring notes.
     */
    @Override
    public void onEditStarted() {
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);
        nextButton.animate().setDuration(200).alpha(0);
        prevButton.animate().setDuration(200).alpha(0);
        shareButton.setVisibility(View.GONE);
        adContainer.setVisibility(View.GONE);
    }

    @Override
    public void onMessageShown(SpeechBubble message) {
        // ignore this.
    }

    public void nextNoteButtonPressed(View v) {
        if (note == null) {
            nextButton.setEnabled(false);
            return;
        }
        // The note being left is saved before showNote replaces note and currentView, and
        // showMessages(false) refreshes without the hint; when no newer note exists, nothing
        // changes.
        synchronized(this) {
            Note nextNote = noteRepository.findNewerNote(note.time);
            if (nextNote != null) {
                saveCurrentNote();
                showNote(nextNote, true);
                showMessages(false);
            }
        }
    }

    public void okButtonPressed(View v) {
        finishWithResult(Activity.RESULT_OK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 400 is the help request from onCloseClicked; a 4444 result saves and finishes with 44,
        // and helpOpened is cleared whatever the result, so the next stop counts again.
        if (requestCode == 400) {
            if (resultCode == 4444) {
                finishWithResult(44);
            }
            helpOpened = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        plotTime = this.getIntent().getLongExtra("CURRENT_PLOT_TIME", 0L);
        initViews();
    }

    /**
     * Runs on every layout pass, but only the first shows the note, without animation, once the
     * views have their widths.
     */
    @Override
    public void onGlobalLayout() {
        if (layoutDone)
            return;

        showNote(note, false);
        layoutDone = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen saves the note and finishes with 44, unless help or an ad click took
        // the user away. A screen already finishing (OK, share, Back) keeps its result and only
        // saves the note. adClicked is reset so that the next stop counts again.
        if (!helpOpened && !adClicked && !isFinishing()) {
            finishWithResult(44);
        } else if (isFinishing()) {
            saveCurrentNote();
        }
        adClicked = false;
    }

    public void prevNoteButtonPressed(View v) {
        if (note == null) {
            prevButton.setEnabled(false);
            return;
        }
        synchronized(this) {
            Note olderNote = noteRepository.findOlderNote(note.time);
            if (olderNote != null) {
                saveCurrentNote();
                showNote(olderNote, true);
                showMessages(false);
            }
        }
    }

    public void shareButtonPressed(View v) {
       finishWithResult(233);
    }

    @Override
    public void onCloseClicked() {
        helpOpened = true;
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("HELP_MODE", 6);
        startActivityForResult(intent, 400);
        overridePendingTransition(R.anim.slide_up_in, R.anim.dissolve_out);
    }

    @Override
    public void onPreviewDataChanged(Region preview) {
        // ignore this.
    }

    /**
     * The size is computed from the current display and set before the request is loaded.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = buildAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }
}
