/*
 * Edits one Note through a memo field, two five-star rating bars and three toggle buttons, writing
 * each bar or toggle change straight into the held note. A touch on a bar is turned into a value
 * from 0 to 5 and redrawn only when it changes. Giving the memo focus hides the three panels and
 * tells the EditListener; losing it expands them again, hides the keyboard and, one second later,
 * lets the bars take touches again. The memo text is never written into the note, so callers read
 * it through getText.
 */
package jp.belrovan.simpleweight.note;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import jp.belrovan.simpleweight.R;

import app.measure.UiUtils;

import app.settings.AppSettings;

public class NoteView extends FrameLayout implements View.OnTouchListener {

    private View topPanel;
    private View middlePanel;
    private View bottomPanel;

    private ImageButton doneButton;
    private TextView memoField;

    private View dietBar;
    private View exerciseBar;

    /**
     * Focus target used to pull focus off the memo field, which runs the finishing branch of the
     * memo's focus listener.
     */
    private TextView focusView;

    private Note note;
    private EditListener delegate;
    /**
     * True from when the memo gains focus until one second after it loses it; while set, onTouch
     * ignores the rating bars.
     */
    private boolean editing;

    private ImageButton excretionButton;
    private ImageButton partyButton;
    private ImageButton periodButton;

    private ImageView dietStar1;
    private ImageView dietStar2;
    private ImageView dietStar3;
    private ImageView dietStar4;
    private ImageView dietStar5;

    private ImageView exerciseStar1;
    private ImageView exerciseStar2;
    private ImageView exerciseStar3;
    private ImageView exerciseStar4;
    private ImageView exerciseStar5;

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Value n lights stars 1 to n, so 0 clears all five and anything above 5 lights all five.
     */
    private void updateDietStars() {
        dietStar1.setSelected(1 <= note.dietValue);
        dietStar2.setSelected(2 <= note.dietValue);
        dietStar3.setSelected(3 <= note.dietValue);
        dietStar4.setSelected(4 <= note.dietValue);
        dietStar5.setSelected(5 <= note.dietValue);
    }

    private void updateExerciseStars() {
        exerciseStar1.setSelected(1 <= note.exerciseValue);
        exerciseStar2.setSelected(2 <= note.exerciseValue);
        exerciseStar3.setSelected(3 <= note.exerciseValue);
        exerciseStar4.setSelected(4 <= note.exerciseValue);
        exerciseStar5.setSelected(5 <= note.exerciseValue);
    }

    private void initViews(final Context context) {

        // create layout
        LayoutInflater.from(context).inflate(R.layout.note_view, this);

        // get views
        topPanel = findViewById(R.id.memoV);
        middlePanel = findViewById(R.id.mainWrapperV);
        bottomPanel = findViewById(R.id.buttonsWrapperV);

        dietBar = findViewById(R.id.dietIV);
        exerciseBar = findViewById(R.id.exerciseIV);

        dietBar.setOnTouchListener(this);
        exerciseBar.setOnTouchListener(this);

        dietStar1 = findViewById(R.id.diet1IV);
        dietStar2 = findViewById(R.id.diet2IV);
        dietStar3 = findViewById(R.id.diet3IV);
        dietStar4 = findViewById(R.id.diet4IV);
        dietStar5 = findViewById(R.id.diet5IV);

        exerciseStar1 = findViewById(R.id.exercise1IV);
        exerciseStar2 = findViewById(R.id.exercise2IV);
        exerciseStar3 = findViewById(R.id.exercise3IV);
        exerciseStar4 = findViewById(R.id.exercise4IV);
        exerciseStar5 = findViewById(R.id.exercise5IV);

        periodButton = findViewById(R.id.periodB);
        excretionButton = findViewById(R.id.excretionB);
        partyButton = findViewById(R.id.partyB);

        final Space displaySpace = findViewById(R.id.expandWomenV);

        focusView = findViewById(R.id.dummyfocusV);
        // Taking focus here keeps the memo field from starting with focus and entering editing
        // mode.
        focusView.requestFocus();
        AppSettings settings = AppSettings.getInstance(context);
        // With no settings, the period button and the spacer keep the visibility they were
        // inflated with.
        if (settings != null) {
            if (settings.isWomenNoteOn()){
                periodButton.setVisibility(View.VISIBLE);
                displaySpace.setVisibility(View.GONE);
            } else {
                periodButton.setVisibility(View.GONE);
                displaySpace.setVisibility(View.VISIBLE);
            }
        }

        doneButton = findViewById(R.id.doneB);
        // Starts transparent and fades in only while the memo has focus.
        doneButton.setAlpha(0f);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving focus away from the memo triggers finishEditing through the focus
                // listener.
                focusView.requestFocus();
            }
        });

        memoField = findViewById(R.id.memoTV);
        memoField.setCursorVisible(false);
        memoField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                doneButton.animate().setDuration(200).alpha(hasFocus ? 1 : 0);
                memoField.setCursorVisible(hasFocus);

                if (hasFocus) {
                    startEditing();
                } else {
                    finishEditing();
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(NoteView.this.getWindowToken(), 0);
                    }
                }
            }
        });

        periodButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is toggled first and its new state copied, so the note matches what
                // is shown.
                periodButton.setSelected(!periodButton.isSelected());
                note.periodOn = periodButton.isSelected();
            }
        });

        excretionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                excretionButton.setSelected(!excretionButton.isSelected());
                note.excretionOn = excretionButton.isSelected();
            }
        });

        partyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                partyButton.setSelected(!partyButton.isSelected());
                note.partyOn = partyButton.isSelected();
            }
        });

        // Placeholder so the touch and click handlers have a note to write to before setNote is
        // called.
        note = new Note();
    }

    /**
     * Clamps to 0..5, then updates only the bar the touch came from and only if its value changed,
     * avoiding needless redraws.
     */
    private void applyTouchValue(final View view, int value) {

        if (value < 0) {
            value = 0;
        }

        if (5 < value) {
            value = 5;
        }

        if (view == dietBar) {
            if (note.dietValue != value) {
                note.dietValue = value;
                updateDietStars();
            }
        } else if (view == exerciseBar) {
            if (note.exerciseValue != value) {
                note.exerciseValue = value;
                updateExerciseStars();
            }
        }
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {

        // Only down and move set a value; every event, including up and cancel, is still consumed
        // by returning true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (editing) {
                    // Consumed without effect so ratings cannot change during memo editing or the
                    // second after it.
                    return true;
                }
                float fingerY = event.getY();
                // Touches that slide above or below the bar are consumed but change nothing.
                if (0 <= fingerY && fingerY <= view.getHeight()) {
                    float fingerX = event.getX();
                    int blockWidth = dietStar1.getWidth();
                    int leftOffset = view.getWidth() - (blockWidth * 5);
                    // The rightmost five star-widths form the cells. Example: stars 40 wide on a
                    // 300-wide bar give leftOffset 100; x = 130 gives ceil(0.75) = 1, x = 300
                    // gives 5, and x = 90 gives ceil(-0.25), which rounds to 0.
                    int value = (int)Math.ceil((fingerX - leftOffset) / blockWidth);
                    applyTouchValue(view, value);
                }
                break;
        }

        return true;
    }

    /**
     * Sets the flag before hiding the panels, so bar touches are blocked from the first moment of
     * editing.
     */
    private void startEditing() {
        editing = true;
        topPanel.setVisibility(View.GONE);
        middlePanel.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        if (delegate != null) {
            delegate.onEditStarted();
        }
    }

    /**
     * Panels expand over 200 ms, but the editing flag clears only after 1000 ms, so bar touches
     * stay blocked past the animation.
     */
    private void finishEditing() {
        UiUtils.expandView(topPanel, 200L);
        UiUtils.expandView(middlePanel, 200L);
        UiUtils.expandView(bottomPanel, 200L);
        if (delegate != null) {
            delegate.onEditFinished();
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                editing = false;
            }
        }, 1000);
    }

    public void setDelegate(final EditListener delegate) {
        this.delegate = delegate;
    }

    /**
     * A null note leaves the displayed values unchanged; touches and toggles then go to a
     * placeholder note.
     */
    public void setNote(Note note) {
        this.note = note != null ? note : new Note();
        if (note != null) {
            updateDietStars();
            updateExerciseStars();
            periodButton.setSelected(note.periodOn);
            excretionButton.setSelected(note.excretionOn);
            partyButton.setSelected(note.partyOn);
            memoField.setText(note.text);
        }
    }

    /**
     * Returns the memo as currently typed, including edits not yet in any note.
     */
    public String getText() {
        return memoField.getText().toString();
    }

    /**
     * onEditStarted fires after the panels are hidden on memo focus; onEditFinished fires once
     * their expansion has started, before the editing flag clears.
     */
    public interface EditListener {
        void onEditStarted();
        void onEditFinished();
    }
}
