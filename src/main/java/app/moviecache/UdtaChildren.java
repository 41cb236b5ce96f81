package app.moviecache;

import java.util.HashSet;

/**
 * Value for UdtaBox in ChildTypeMap; it holds only MetaBox.
 */
public final class UdtaChildren extends HashSet {
    public UdtaChildren(ChildTypeMap map) {
        this.add(MetaBox.class);
    }
}
