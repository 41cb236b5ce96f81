/*
 * A frame layout that shows a series of speech bubbles next to an animated face, can swap the text
 * for a Preview of measurement values, and can slide its panel up to reveal a note or a hint.
 * setMessageList starts the series, and advance takes the next bubble from nextMessage and shows
 * it as text or as a preview. For text bubbles, advance posts advanceRunnable again after the
 * bubble's duration, but only when the list has more than one entry. showMessage, displayMessage
 * and setMessageList cancel any pending advance first. View alpha doubles as state: the preview
 * counts as shown at any alpha above 0, and the note area counts as up above 0.5.
 */
package jp.belrovan.simpleweight.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import app.measure.Region;
import app.measure.SpeechBubble;

import java.util.List;
import java.util.Locale;

import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.note.Note;

public class MessageView extends FrameLayout {

    /**
     * Callbacks to the host view or screen; the listener may be null, and every call to it is
     * guarded.
     */
    public interface MessageViewListener {
        void onPreviewDataChanged(Region previewData);
        void onMessageShown(SpeechBubble message);

        void onTimeSelected(long time);
        void onCloseClicked();
    }

    /**
     * Set by setNote; its text fills noteText, and its time is passed to onTimeSelected.
     */
    private Note note;

    private TextView messageText;
    private Preview preview;
    private View noteView;
    private TextView noteText;
    private View hintView;
    private TextView hintText;
    private View panel;
    private ImageButton faceButton;
    private TextView charCountView;

    /**
     * Untyped list whose entries nextMessage casts to SpeechBubble.
     */
    private List messages;
    /**
     * Position of the bubble shown last; setMessageList sets it to the list size so that the first
     * nextMessage wraps to 0.
     */
    private int messageIndex;

    /**
     * A single instance, so that removeCallbacks can cancel an advance posted by advance,
     * showMessageDelayed or dismissMessage.
     */
    private Runnable advanceRunnable;

    public MessageViewListener listener;

    /**
     * Animation of the current face, or null for a still face; setFace stops it before changing
     * the background.
     */
    AnimationDrawable faceAnimation;

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Hands the display back from the preview to the text; does nothing when the preview is
     * already hidden.
     */
    private void fadeToText(boolean showAnimation) {
        if (!isPreviewShown()) {
            return;
        }
        if (showAnimation) {
            preview.animate().alpha(0).setDuration(300);
            messageText.animate().alpha(1).setDuration(300);
        } else {
            preview.setAlpha(0);
            messageText.setAlpha(1);
        }
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_messageview, this);

        bindViews();

        advanceRunnable = new Runnable() {
            @Override
            public void run() {
                advance();
            }
        };
    }

    private boolean isNoteVisible() {
        // Either view counts as up; because of the 0.5 threshold, a note that is fading in only
        // counts once it is past half opacity.
        return 0.5 < noteView.getAlpha() || 0.5 < hintView.getAlpha();
    }

    private boolean isPreviewShown() {
        // Any alpha above zero counts as shown, so a preview that is still fading out is treated
        // as visible.
        return preview != null && 0 < preview.getAlpha();
    }

    /**
     * Moves the index forward, wrapping from the last entry to 0, and then skips entries whose
     * autoDismiss is false. For example, with 3 entries and the index at 2, it wraps to 0; if
     * entry 0 is not autoDismiss, entry 1 is checked next.
     */
    private SpeechBubble nextMessage() {
        SpeechBubble msg = null;
        if (messages == null || messages.size() < 1) {
            return msg;
        }
        if (messageIndex < messages.size() - 1) {
            messageIndex++;
        } else {
            messageIndex = 0;
        }
        // If no entry from the start point onward has autoDismiss, the loop runs to the end, msg
        // keeps the last entry checked, and messageIndex equals the size, so the next call wraps
        // to 0.
        while (messageIndex < messages.size()) {
            msg = (SpeechBubble) messages.get(messageIndex);
            if (msg.autoDismiss) {
                break;
            } else {
                messageIndex++;
            }
        }
        if (msg != null) {
            // A non-persistent bubble has autoDismiss cleared once it is picked, so later passes
            // skip it and it is shown only once; persistent bubbles keep coming back in the
            // rotation.
            if (!msg.persistent) {
                msg.autoDismiss = false;
            }
        }
        return msg;
    }

    private void bindViews() {
        messageText = findViewById(R.id.message);
        // Starts empty so that the first advance shows its bubble at once, because advance fades
        // only when there is text already.
        messageText.setText("");

        panel  = findViewById(R.id.panel);

        faceButton = findViewById(R.id.faceButton);
        faceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        });

        charCountView = findViewById(R.id.char_count);

        preview = findViewById(R.id.preview);

        noteView = findViewById(R.id.note);
        noteText = findViewById(R.id.notetext);
        // The note and the hint start transparent and gone, so isNoteVisible stays false until
        // showNote or showHint.
        noteView.setAlpha(0);
        noteView.setVisibility(View.GONE);

        hintView = findViewById(R.id.hint);
        hintText = findViewById(R.id.hint_text);
        hintView.setAlpha(0);
        hintView.setVisibility(View.GONE);

        Button timeSelectButton = findViewById(R.id.time_select);
        timeSelectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // note stays null until setNote is called, and the tap is ignored until then.
                if (listener != null && note != null) {
                    listener.onTimeSelected(note.time);
                }
            }
        });
    }

    private void showMessage(final SpeechBubble bubble, boolean transitionAnimation) {
        // When a preview is up, it is dropped at once without a fade and the text is set directly.
        // Otherwise the text dims to 0.6, and the new text and face are set at the end of that
        // fade.
        if (isPreviewShown() || !transitionAnimation) {
            if (isPreviewShown()) {
                fadeToText(false);
            }
            messageText.setAlpha(1);
            messageText.setText(bubble.text);
            setFace(bubble.expression);
        } else {
            messageText.animate().setDuration(300).alpha(0.6f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Cleared because the animator is reused; the listener would otherwise
                            // fire again after a later fade of the text and bring this bubble back.
                            messageText.animate().setListener(null);
                            messageText.setText(bubble.text);
                            setFace(bubble.expression);
                            // If a preview came up during the fade, the text alpha is left as the
                            // preview set it.
                            if (!isPreviewShown()) {
                                messageText.setAlpha(1);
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
    }

    /**
     * The data is always pushed and the listener always told, even when the preview is already
     * visible; only the fade-in is skipped in that case.
     */
    private void showPreview(SpeechBubble bubble, boolean transitionAnim) {
        preview.setPreviewData(bubble.previewData);
        if (listener != null) {
            listener.onPreviewDataChanged(bubble.previewData);
        }

        if (isPreviewShown()) {
            return;
        }

        if (transitionAnim) {
            preview.animate().alpha(1).setDuration(300);
            messageText.animate().alpha(0).setDuration(300);
        } else {
            preview.setAlpha(1);
            messageText.setAlpha(0);
        }
    }

    /**
     * Smile, Happy, Shocked, Sweat and Question backgrounds are cast to AnimationDrawable and
     * started; Sad, Focus and Normal set a still image and clear faceAnimation. Under default, the
     * previous faceAnimation is kept and is started again below.
     */
    private void setFace(SpeechBubble.BubbleExpression expression) {
        // Stopped first so that the animation of the old face does not keep running after its
        // background is replaced.
        if (faceAnimation != null && faceAnimation.isRunning()) {
            faceAnimation.stop();
        }
        switch (expression) {
            case Smile:
                faceButton.setBackgroundResource(R.drawable.face_smile);
                faceAnimation = (AnimationDrawable) faceButton.getBackground();
                break;

            case Happy:
                faceButton.setBackgroundResource(R.drawable.face_happy);
                faceAnimation = (AnimationDrawable) faceButton.getBackground();
                break;

            case Sad:
                faceButton.setBackgroundResource(R.drawable.face_sad);
                faceAnimation = null;
                break;

            case Shocked:
                faceButton.setBackgroundResource(R.drawable.face_surprise);
                faceAnimation = (AnimationDrawable) faceButton.getBackground();
                break;

            case Sweat:
                faceButton.setBackgroundResource(R.drawable.face_dizzy);
                faceAnimation = (AnimationDrawable) faceButton.getBackground();
                break;

            case Focus:
                faceButton.setBackgroundResource(R.drawable.face_focus);
                faceAnimation = null;
                break;

            case Question:
                faceButton.setBackgroundResource(R.drawable.face_question);
                faceAnimation = (AnimationDrawable) faceButton.getBackground();
                break;

            case Normal:
                faceButton.setBackgroundResource(R.drawable.face_normal);
                faceAnimation = null;
                break;

            default:
                break;
        }
        if (faceAnimation != null) {
            faceAnimation.start();
        }
    }

    /**
     * No-op unless the note or hint is past half opacity. Rotation resumes after message's
     * duration, or at once when it is null. Needs the view attached, since getHandler() is null
     * otherwise.
     */
    public void dismissMessage(SpeechBubble message, boolean animate) {
        if (!isNoteVisible()) {
            return;
        }

        // Zeroed at once, so isNoteVisible turns false at once, and the noteView fade below starts
        // from 0.
        noteView.setAlpha(0);
        hintView.setAlpha(0);

        long delayMS = 0;
        if (message != null) {
            delayMS = message.durationMillis;
            displayMessage(message);
        } else {
            messageText.setText("");
        }

        // With a null message the delay stays 0, so the rotation resumes on the next pass of the
        // message loop.
        getHandler().postDelayed(advanceRunnable, delayMS);

        if (animate) {
            // Slides the panel back to 0, undoing the upward shift made by showNote or showHint.
            panel.animate()
                    .setDuration(200)
                    .translationY(0);

            noteView.animate()
                    .setDuration(200)
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Hidden only after the fade ends; the listener is cleared so that
                            // later noteView animations do not run it again.
                            noteView.setVisibility(GONE);
                            hintView.setVisibility(GONE);
                            noteView.animate().setListener(null);
                        }
                    });
        } else {
            panel.setTranslationY(0);
            noteView.setAlpha(0);
            noteView.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
        }
    }

    public void showCharCount() {
        charCountView.setVisibility(VISIBLE);
    }

    public void showHint(String hint) {
        noteView.setAlpha(0);
        hintView.setAlpha(0);
        hintView.setVisibility(View.VISIBLE);
        hintText.setText(hint);

        // Slides the panel up by the view's own height, so a view 120 px tall ends at a
        // translationY of -120, while the hint fades in over the same 200 ms.
        panel.animate().setDuration(200).translationY(-getHeight());
        hintView.animate().setDuration(200).alpha(1);
    }

    public void showMessage(SpeechBubble bubble) {
        // Cancels the pending advance and posts no new one, so this bubble stays until something
        // else advances the rotation.
        removeCallbacks(advanceRunnable);
        showMessage(bubble, true);
    }

    /**
     * Shows the text as an error bubble with the sweating face.
     */
    public void showError(String text) {
        // A fresh bubble marked as an error, shown through showMessage, so it also stops the
        // rotation.
        SpeechBubble bubble = new SpeechBubble();
        bubble.kind = SpeechBubble.BubbleKind.Error;
        bubble.expression = SpeechBubble.BubbleExpression.Sweat;
        bubble.text = text;
        showMessage(bubble);
    }

    public void showMessageDelayed(SpeechBubble msg) {
        // displayMessage cancels any pending advance; a duration of 0 or less leaves the rotation
        // stopped on this bubble.
        displayMessage(msg);

        long delay = msg.durationMillis;
        if (0 < delay) {
            postDelayed(advanceRunnable, delay);
        }
    }

    public void showNote(Note note, SpeechBubble message, boolean animate) {
        // The note text is updated even when the note is already up; in that case the method
        // returns without animating.
        setNote(note);
        if (isNoteVisible()) {
            return;
        }
        noteView.setAlpha(0);
        hintView.setAlpha(0);
        noteView.setVisibility(View.VISIBLE);
        if (message != null) {
            displayMessage(message);
        }

        if (animate) {
            panel.animate().setDuration(200).translationY(-getHeight());
            noteView.animate().setDuration(200).alpha(1);
        } else {
            panel.setTranslationY(-getHeight());
            noteView.setAlpha(1);
        }
    }

    /**
     * Sets the text and face at once, fades out a preview if one is shown, and cancels any pending
     * advance without posting a new one.
     */
    public void displayMessage(SpeechBubble bubble) {
        removeCallbacks(advanceRunnable);
        if (isPreviewShown()) {
            fadeToText(true);
        }
        messageText.setText(bubble.text);
        setFace(bubble.expression);
    }

    public void setCharCount(int charsLeft) {
        charCountView.setText(String.format(Locale.US, "%d", charsLeft));
        // The selected state turns on once no characters are left, for example at 0 or -3, so the
        // drawable states can restyle the count.
        charCountView.setSelected(charsLeft < 1);
    }

    public void setMessageList(List<SpeechBubble> messages) {
        this.messages = messages;
        removeCallbacks(advanceRunnable);
        if (messages != null && 0 < messages.size()) {
            // With the index equal to the size, nextMessage wraps to 0, so the list starts from
            // its first autoDismiss entry. A null or empty list only stops the rotation and leaves
            // the current text.
            messageIndex = messages.size();
            advance();
        }
    }

    public void advance() {
        SpeechBubble message = nextMessage();
        if (message == null) {
            return;
        }
        // Preview bubbles post no further advance, so the rotation stops on a preview until
        // something outside calls advance or another show method.
        if (message.kind == SpeechBubble.BubbleKind.Preview) {
            showPreview(message, true);
        } else {
            // Fades only when text is already shown and the list has more than one entry, so the
            // first bubble or a single bubble appears at once.
            boolean anim = 0 < messageText.getText().length() && (messages != null && 1 < messages.size());
            showMessage(message, anim);
            if (messages != null 
                    && 1 < messages.size()) {
                // A list with a single bubble is not reposted, so that bubble stays on screen.
                postDelayed(advanceRunnable, message.durationMillis);
            }
        }
        if (listener != null) {
            listener.onMessageShown(message);
        }
    }

    public void setNote(Note note) {
        this.note = note;
        // note must not be null, because its text is read directly.
        noteText.setText(note.text);
    }
}
