/*
 * Serializable record of one note at a time value, holding free text, five event flags and diet
 * and exercise values.
 */
package jp.belrovan.simpleweight.note;

import java.io.Serializable;

public class Note implements Serializable {

    public long time;

    public String text;

    public boolean periodOn;

    public boolean excretionOn;

    public boolean partyOn;

    public boolean dineOutOn;

    public boolean sickOn;

    public int dietValue;

    public int exerciseValue;

    public boolean hasEvent() {
        return periodOn || excretionOn || partyOn || dineOutOn || sickOn;
    }

    /**
     * Text that is null or only spaces and line breaks counts as empty.
     */
    public boolean isEmpty() {
        return dietValue == 0
                && exerciseValue == 0
                && !periodOn
                && !excretionOn
                && !partyOn
                && !dineOutOn
                && !sickOn
                && (text == null || text.trim().length() == 0);
    }

    /**
     * After trimming, only line feeds are removed, so a, line feed, b becomes ab; null stays null.
     */
    public String textInOneLine() {
        if (text == null)
            return null;
        return text.trim().replace("\n", "");
    }
}
