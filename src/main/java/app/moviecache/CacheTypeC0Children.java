package app.moviecache;

import java.util.HashSet;

/**
 * Value for TrakBox (trak): tkhd, mdia and edts; MdiaBox and EdtsBox chain on.
 */
public final class CacheTypeC0Children extends HashSet {
    public CacheTypeC0Children(ActionTypeMap map) {
        this.add(TkhdBox.class);
        this.add(MdiaBox.class);
        this.add(EdtsBox.class);
    }
}
