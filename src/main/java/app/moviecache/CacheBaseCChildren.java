package app.moviecache;

import java.util.HashSet;

/**
 * Value for Mp4aBox (mp4a): esds.
 */
public final class CacheBaseCChildren extends HashSet {
    public CacheBaseCChildren(ActionTypeMap map) {
        this.add(EsdsBox.class);
    }
}
