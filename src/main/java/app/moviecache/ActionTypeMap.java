package app.moviecache;

import java.util.HashMap;

/**
 * Maps a class to a set of classes. Several sets contain keys of this map, so entries chain, for
 * example MdiaBox to MinfBox to DinfBox to DrefBox.
 */
public final class ActionTypeMap extends HashMap {
    public ActionTypeMap() {
        this.put(MoovBox.class, new DataBoxChildren(this));
        this.put(MvexBox.class, new CacheBaseEChildren(this));
        this.put(UdtaBox.class, new ReadyEventSet(this));
        this.put(EdtsBox.class, new EventSetE(this));
        this.put(MdiaBox.class, new EventSetH(this));
        this.put(MinfBox.class, new EventSetK(this));
        this.put(DinfBox.class, new EventSetN(this));
        this.put(DrefBox.class, new EventSetQ(this));
        this.put(StblBox.class, new EventSetT(this));
        this.put(StsdBox.class, new CacheTypeEChildren(this));
        this.put(Avc1Box.class, new CacheEventAlphaChildren(this));
        this.put(TrakBox.class, new CacheTypeC0Children(this));
        this.put(Mp4aBox.class, new CacheBaseCChildren(this));
    }
}
