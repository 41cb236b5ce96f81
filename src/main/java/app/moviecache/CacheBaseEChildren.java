package app.moviecache;

import java.util.HashSet;

/**
 * Value for MvexBox (mvex): mehd and trex.
 */
public final class CacheBaseEChildren extends HashSet {
    public CacheBaseEChildren(ActionTypeMap map) {
        this.add(MehdBox.class);
        this.add(TrexBox.class);
    }
}
