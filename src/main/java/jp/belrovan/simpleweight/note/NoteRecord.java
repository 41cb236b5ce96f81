/*
 * Holds one serializable note entry with two ratings, three flags and free text, and answers
 * whether anything was recorded and what the text is on a single line.
 */
package jp.belrovan.simpleweight.note;

import java.io.Serializable;

public class NoteRecord implements Serializable {
    public long createdAt;
    public int dietValue;
    public int exerciseValue;
    public boolean excretionOn;
    public boolean partyOn;
    public boolean periodOn;
    public String text;

    public boolean isEmpty() {
        // Empty means both ratings are zero, no flag is set, and the text is null or only
        // whitespace.
        if (dietValue == 0 && exerciseValue == 0 && !periodOn && !excretionOn && !partyOn && (text == null || text.trim().length() == 0)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasAnyFlag() {
        if (periodOn || excretionOn || partyOn) {
            return true;
        } else {
            return false;
        }
    }

    public String getTrimmedText() {
        String result = null;
        if (text != null) {
            result = text.trim();
            // Only line feeds are removed after trimming, so " a\nb " becomes "ab"; a null text
            // stays null.
            result = result.replace("\n", "");
        }
        return result;
    }
}
