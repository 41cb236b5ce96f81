package app.moviecache;

import java.util.HashSet;

/**
 * Value for MvexBox (mvex): mehd and trex.
 */
public final class MvexChildren extends HashSet {
    public MvexChildren(ChildTypeMap map) {
        this.add(MehdBox.class);
        this.add(TrexBox.class);
    }
}
