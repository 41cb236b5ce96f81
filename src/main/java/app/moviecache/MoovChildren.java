package app.moviecache;

import java.util.HashSet;

/**
 * Value for MoovBox (moov): mvhd, trak, mvex and udta. TrakBox, MvexBox and UdtaBox
 * in it are also keys.
 */
public final class MoovChildren extends HashSet {
    public MoovChildren(ChildTypeMap map) {
        this.add(MvhdBox.class);
        this.add(TrakBox.class);
        this.add(MvexBox.class);
        this.add(UdtaBox.class);
    }
}
