package app.moviecache;

import java.util.HashSet;

/**
 * Value for CacheEventAlpha (avc1): avcC, pasp and btrt.
 */
public final class CacheEventAlphaChildren extends HashSet {
    public CacheEventAlphaChildren(ActionTypeMap map) {
        this.add(CacheBaseH.class);
        this.add(CacheBaseI.class);
        this.add(CacheBaseK.class);
    }
}
