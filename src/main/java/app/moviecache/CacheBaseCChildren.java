package app.moviecache;

import java.util.HashSet;

/**
 * Value for CacheBaseC (mp4a): esds.
 */
public final class CacheBaseCChildren extends HashSet {
    public CacheBaseCChildren(ActionTypeMap map) {
        this.add(CacheEventI.class);
    }
}
