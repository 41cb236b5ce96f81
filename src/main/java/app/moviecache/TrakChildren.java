package app.moviecache;

import java.util.HashSet;

/**
 * Value for TrakBox (trak): tkhd, mdia and edts; MdiaBox and EdtsBox chain on.
 */
public final class TrakChildren extends HashSet {
    public TrakChildren(ChildTypeMap map) {
        this.add(TkhdBox.class);
        this.add(MdiaBox.class);
        this.add(EdtsBox.class);
    }
}
