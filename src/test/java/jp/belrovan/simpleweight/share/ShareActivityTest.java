/*
 * Tests the share screen as the graph opens it: the message it drafts from stored weights, how the
 * toggle buttons rebuild that draft, and how posting hands the text on. The weight, short-message
 * and diff toggles each rewrite the text field and also flip a setting in AppSettings, so
 * assertions read both the singleton and the views. The character counter and the post button
 * follow one length budget: 140 minus the hashtag, its space and 28. Finishing is checked across
 * the lifecycle because the share sheet is expected not to end the screen.
 */
package jp.belrovan.simpleweight.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.measure.MeasurementStore;
import app.notes.NoteStore;
import app.settings.AppSettings;

import jp.belrovan.simpleweight.AppTestState;
import jp.belrovan.simpleweight.R;
import jp.belrovan.simpleweight.graph.GraphActivity;
import jp.belrovan.simpleweight.note.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private static final long DAY = 86400000L;

    private Context context;
    private AppSettings settings;
    private MeasurementStore weights;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(context);
        settings.setConfigReady(true);
        settings.setUserHeight(1700);
        // The diff part starts on here; the post test turns it off.
        settings.setTwDiffOn(true);
        weights = MeasurementStore.getInstance(context);
        weights.ensureLoaded(context);
    }

    /**
     * Opens ShareActivity exactly as the graph's share button would, through the intent the graph
     * started.
     */
    private ActivityController<ShareActivity> openFromGraph() {
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        graph.shareButtonPressed(null);
        Intent open = shadowOf(graph).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivity.class, open).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void includeAndShortButtonsRebuildTheMessage() {
        long now = System.currentTimeMillis();
        // 70.0kg two days back and 69.5kg one day back, so the draft opens with a 0.5kg drop.
        weights.addPair(70000, 0, now - 2 * DAY);
        weights.addPair(69500, 0, now - DAY);
        Activity activity = openFromGraph().get();
        EditText input = activity.findViewById(R.id.tw_message_input);
        assertTrue(text(activity, R.id.tw_message_input).startsWith("Down 0.5kg from "));
        View charCount = activity.findViewById(R.id.char_count);
        assertEquals(View.VISIBLE, charCount.getVisibility());

        // Text the user typed stays at the end when the generated parts are rebuilt.
        input.append("Hello");
        activity.findViewById(R.id.tw_weight_btn).performClick();
        String message = text(activity, R.id.tw_message_input);
        assertTrue(message, message.matches("Down 0\\.5kg from .*\\. My weight is now 69\\.5kg\\. Hello"));
        assertTrue(settings.isTwWeightOn());
        assertTrue(activity.findViewById(R.id.tw_weight_label).isSelected());
        // The remaining count is 140 less the message, the hashtag, one more character and 28.
        assertEquals(String.valueOf(140 - message.length() - "#SimpleWeight".length() - 1 - 28), text(activity, R.id.char_count));

        activity.findViewById(R.id.tw_short_message_btn).performClick();
        assertTrue(settings.isTwUseShortMessageOn());
        assertTrue(text(activity, R.id.tw_message_input).matches("-0\\.5kg vs .*\\. Now 69\\.5kg\\. Hello"));

        activity.findViewById(R.id.tw_diff_btn).performClick();
        assertFalse(settings.isTwDiffOn());
        assertEquals("Now 69.5kg. Hello", text(activity, R.id.tw_message_input));

        Note note = new Note();
        note.time = now - DAY;
        note.text = "Long run";
        // A note at the latest weight's time is what the note toggle quotes.
        NoteStore.getInstance(context).addNote(note);
        activity.findViewById(R.id.tw_note_btn).performClick();
        // The note text runs straight into the typed text, with no space between.
        assertEquals("Now 69.5kg. / Long runHello", text(activity, R.id.tw_message_input));
        activity.findViewById(R.id.tw_weight_btn).performClick();
        // Turning the weight part off removes it and leaves the note part first.
        assertEquals("/ Long runHello", text(activity, R.id.tw_message_input));
    }

    @Test
    public void postHandsMessageAndHashtagToShareSheet() {
        weights.addPair(70000, 0, System.currentTimeMillis() - DAY);
        // With the diff part off, the draft made from this single weight leaves post disabled.
        settings.setTwDiffOn(false);
        ActivityController<ShareActivity> controller = openFromGraph();
        ShareActivity activity = controller.get();
        EditText input = activity.findViewById(R.id.tw_message_input);
        View post = activity.findViewById(R.id.tw_post_btn);
        assertFalse(post.isEnabled());
        // 99 characters, one over 140 − 14 − 28 = 98, where 14 is the 13-character hashtag plus
        // the space before it, so post stays disabled.
        input.setText(new String(new char[140 - 14 - 28 + 1]).replace('\0', 'x'));
        assertFalse(post.isEnabled());

        input.setText("Down a bit");
        assertTrue(post.isEnabled());
        post.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The hashtag is added after a single space.
        assertEquals("Down a bit #SimpleWeight", send.getStringExtra(Intent.EXTRA_TEXT));

        // The sheet covering the screen does not close it; once it is done, leaving does.
        controller.pause().stop();
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // Only after the sheet's result does a further stop finish the screen, with result code
        // 44.
        controller.restart().resume().pause().stop();
        assertTrue(activity.isFinishing());
        assertEquals(44, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutWeightsTheMessageStartsEmpty() {
        // Even with the weight part on, no stored weights means no draft.
        settings.setTwWeightOn(true);
        Activity activity = openFromGraph().get();
        assertEquals("", text(activity, R.id.tw_message_input));
        assertFalse(activity.findViewById(R.id.tw_post_btn).isEnabled());
    }
}
