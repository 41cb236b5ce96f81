package app.moviecache;

import java.util.HashSet;

/**
 * Value for DinfBox; its one member, DrefBox, maps on to DrefChildren.
 */
public final class DinfChildren extends HashSet {
    public DinfChildren(ChildTypeMap map) {
        this.add(DrefBox.class);
    }
}
