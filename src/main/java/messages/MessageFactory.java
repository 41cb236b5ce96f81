package messages;

import android.content.Context;
import android.content.res.Resources;

import app.measure.DateUtils;
import app.measure.MeasurementStore;
import app.measure.SpeechBubble;
import app.measure.TimedValue;

import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Date;

import jp.belrovan.simpleweight.R;

/**
 * Builds the rotating speech bubbles of the graph screen. Bubbles about a just saved entry are
 * shown once; the usage tips after them are persistent and keep rotating.
 */
public class MessageFactory {

    /**
     * @param plotTime time of the saved entry, 0 when none
     * @param newEntry the screen opened right after entering today's data
     * @param pastEntry the screen opened right after entering past data
     */
    public static ArrayList<SpeechBubble> createMessages(Context context, long plotTime, boolean newEntry,
                                                         boolean pastEntry, Resources res) {
        MeasurementStore store = MeasurementStore.getInstance(context);
        AppSettings settings = AppSettings.getInstance(context);
        ArrayList<SpeechBubble> messages = new ArrayList<>();

        // With no weights the only useful hint is where to enter one.
        if (!store.hasWeights()) {
            SpeechBubble hint = new SpeechBubble();
            hint.text = res.getString(R.string.hint_menu);
            hint.persistent = true;
            messages.add(hint);
            return messages;
        }

        TimedValue plot = 0 < plotTime ? store.findWeightExact(plotTime) : null;

        if (plot != null && pastEntry) {
            messages.add(once(String.format(res.getString(R.string.msg_graph_past_saved),
                    DateUtils.formatShortDate(new Date(plot.timestamp), res)), SpeechBubble.BubbleExpression.Smile));
        } else if (plot != null && newEntry) {
            messages.add(once(String.format(res.getString(R.string.info_new_data),
                    DateUtils.formatShortDate(new Date(plot.timestamp), res)), SpeechBubble.BubbleExpression.Smile));

            TimedValue prev = store.getWeightBefore(plot.timestamp);
            if (prev != null) {
                int diff = plot.value - prev.value;
                String diffStr = settings.formatDecimal(settings.fromStoredWeight(Math.abs(diff))) + settings.getWeightUnit();
                if (diff < 0) {
                    messages.add(once(String.format(res.getString(R.string.msg_graph_down), diffStr), SpeechBubble.BubbleExpression.Happy));
                } else if (0 < diff) {
                    messages.add(once(String.format(res.getString(R.string.msg_graph_up), diffStr), SpeechBubble.BubbleExpression.Sweat));
                } else {
                    messages.add(once(res.getString(R.string.msg_graph_same), SpeechBubble.BubbleExpression.Normal));
                }
            }

            int streak = store.consecutiveDayStreak();
            if (1 < streak) {
                messages.add(once(String.format(res.getString(R.string.msg_graph_streak), streak), SpeechBubble.BubbleExpression.Happy));
            }

            // A target of 0 means none is set.
            int target = settings.getUserTargetWeight();
            if (0 < target) {
                if (plot.value <= target) {
                    messages.add(once(res.getString(R.string.msg_graph_target_reached), SpeechBubble.BubbleExpression.Happy));
                } else {
                    String leftStr = settings.formatDecimal(settings.fromStoredWeight(plot.value - target)) + settings.getWeightUnit();
                    messages.add(once(String.format(res.getString(R.string.msg_graph_target_left), leftStr), SpeechBubble.BubbleExpression.Focus));
                }
            }

            // Same conditions under which GraphActivity arms the rating prompt, which it shows when
            // this exact text comes up.
            if (settings.getLastReviewRequestVersion() == 0 && prev != null && plot.value < prev.value
                    && 10 < store.weightCount() && 5 <= streak) {
                messages.add(once(res.getString(R.string.tip_rating), SpeechBubble.BubbleExpression.Smile));
            }
        }

        messages.add(tip(res.getString(R.string.msg_graph_tip_tap)));
        messages.add(tip(res.getString(R.string.msg_graph_tip_long_press)));
        messages.add(tip(res.getString(R.string.msg_graph_tip_double_tap)));
        messages.add(tip(res.getString(R.string.msg_graph_tip_pull)));
        return messages;
    }

    /** A bubble shown once, for 3 seconds. */
    private static SpeechBubble once(String text, SpeechBubble.BubbleExpression expression) {
        SpeechBubble bubble = new SpeechBubble();
        bubble.text = text;
        bubble.expression = expression;
        bubble.durationMillis = 3000;
        return bubble;
    }

    /** A bubble that stays in the rotation. */
    private static SpeechBubble tip(String text) {
        SpeechBubble bubble = new SpeechBubble();
        bubble.text = text;
        bubble.persistent = true;
        return bubble;
    }
}
