/*
 * Builds the SpeechBubble messages that the configuration screens show, taking each text from
 * string resources. The three list getters build their list on the first call and keep it in a
 * static field, so every later call returns that same list object. Later calls ignore the
 * Resources they are passed. The two single-message getters make a new bubble on every call.
 * getIntroItems reuses getHeightItem for its second entry, so the intro ends on the height prompt.
 */
package jp.belrovan.simpleweight.config;

import android.content.res.Resources;

import app.measure.SpeechBubble;

import java.util.ArrayList;

import jp.belrovan.simpleweight.R;

/**
 * Message lists for the configuration screens.
 */
public abstract class ConfigOptions {

    /**
     * Each list stays null until its getter first runs, and is then shared by every caller in the
     * process.
     */
    private static ArrayList introItems;
    private static ArrayList summaryItems;
    private static ArrayList unitItems;

    /**
     * Intro message shown before height and weight entry.
     */
    static ArrayList getIntroItems(Resources res) {
        // Built once only; the res passed on any later call is not read again, so the texts come
        // from the first call's Resources.
        if (introItems == null) {
            introItems = new ArrayList<SpeechBubble>(2);

            SpeechBubble intro = new SpeechBubble();
            // The intro bubble is the only one here with an expression, a duration (3000 ms) and
            // persistent set to false; every other bubble is persistent.
            intro.expression = SpeechBubble.BubbleExpression.Smile;
            intro.text = res.getString(R.string.message_character_intro);
            intro.durationMillis = 3000;
            intro.persistent = false;
            introItems.add(intro);

            // The height prompt follows the intro in the same list, so after the intro the height
            // message is shown.
            SpeechBubble height = ConfigOptions.getHeightItem(res);
            introItems.add(height);
        }

        return introItems;
    }

    /**
     * Message shown during height entry.
     */
    static SpeechBubble getHeightItem(Resources res) {
        // Not cached: each call returns a new SpeechBubble.
        SpeechBubble height = new SpeechBubble();
        height.text = res.getString(R.string.message_character_height);
        height.persistent = true;
        return height;
    }

    /**
     * Message shown during weight entry.
     */
    static SpeechBubble getWeightItem(Resources res) {
        SpeechBubble weight = new SpeechBubble();
        weight.text = res.getString(R.string.message_character_target_weight);
        weight.persistent = true;
        return weight;
    }

    /**
     * Messages for the kg and lb units.
     */
    static ArrayList getUnitItems(Resources res) {
        if (unitItems == null) {
            // Entries are in the order kg, then lb.
            unitItems = new ArrayList<SpeechBubble>(2);

            SpeechBubble kg = new SpeechBubble();
            kg.text = res.getString(R.string.message_character_kg);
            kg.persistent = true;
            unitItems.add(kg);

            SpeechBubble lb = new SpeechBubble();
            lb.text = res.getString(R.string.message_character_lb);
            lb.persistent = true;
            unitItems.add(lb);
        }

        return unitItems;
    }

    /**
     * Messages shown in the settings summary view.
     */
    static ArrayList getSummaryItems(Resources res) {
        if (summaryItems == null) {
            // Four entries in this order: height, target weight, reference date, hide weight
            // values.
            summaryItems = new ArrayList<SpeechBubble>(4);

            SpeechBubble heightBubble = new SpeechBubble();
            heightBubble.text = res.getString(R.string.message_height);
            heightBubble.persistent = true;
            summaryItems.add(heightBubble);

            SpeechBubble weightBubble = new SpeechBubble();
            weightBubble.text = res.getString(R.string.message_target_weight);
            weightBubble.persistent = true;
            summaryItems.add(weightBubble);

            SpeechBubble referenceDateBubble = new SpeechBubble();
            referenceDateBubble.text = res.getString(R.string.message_reference_date);
            referenceDateBubble.persistent = true;
            summaryItems.add(referenceDateBubble);

            SpeechBubble hideWeightBubble = new SpeechBubble();
            hideWeightBubble.text = res.getString(R.string.message_hide_weight_values);
            hideWeightBubble.persistent = true;
            summaryItems.add(hideWeightBubble);
        }

        return summaryItems;
    }
}
