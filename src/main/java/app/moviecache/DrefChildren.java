package app.moviecache;

import java.util.HashSet;

/**
 * Value for DrefBox. Neither UrlBox nor UrnBox is a key in ChildTypeMap, so the chain
 * ends here.
 */
public final class DrefChildren extends HashSet {
    public DrefChildren(ChildTypeMap map) {
        this.add(UrlBox.class);
        this.add(UrnBox.class);
    }
}
