package app.moviecache;

import java.util.HashSet;

/**
 * Value for CacheBaseE (mvex): mehd and trex.
 */
public final class CacheBaseEChildren extends HashSet {
    public CacheBaseEChildren(ActionTypeMap map) {
        this.add(CacheEventF.class);
        this.add(CacheEventG.class);
    }
}
