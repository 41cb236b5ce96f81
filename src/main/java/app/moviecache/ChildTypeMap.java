package app.moviecache;

import java.util.HashMap;

/**
 * Maps a class to a set of classes. Several sets contain keys of this map, so entries chain, for
 * example MdiaBox to MinfBox to DinfBox to DrefBox.
 */
public final class ChildTypeMap extends HashMap {
    public ChildTypeMap() {
        this.put(MoovBox.class, new MoovChildren(this));
        this.put(MvexBox.class, new MvexChildren(this));
        this.put(UdtaBox.class, new UdtaChildren(this));
        this.put(EdtsBox.class, new EdtsChildren(this));
        this.put(MdiaBox.class, new MdiaChildren(this));
        this.put(MinfBox.class, new MinfChildren(this));
        this.put(DinfBox.class, new DinfChildren(this));
        this.put(DrefBox.class, new DrefChildren(this));
        this.put(StblBox.class, new StblChildren(this));
        this.put(StsdBox.class, new StsdChildren(this));
        this.put(Avc1Box.class, new Avc1Children(this));
        this.put(TrakBox.class, new TrakChildren(this));
        this.put(Mp4aBox.class, new Mp4aChildren(this));
    }
}
