package app.moviecache;

import java.util.HashSet;

/**
 * Value for Avc1Box (avc1): avcC, pasp and btrt.
 */
public final class Avc1Children extends HashSet {
    public Avc1Children(ChildTypeMap map) {
        this.add(AvcCBox.class);
        this.add(PaspBox.class);
        this.add(BtrtBox.class);
    }
}
