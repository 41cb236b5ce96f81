package app.moviecache;

import java.util.HashSet;

/**
 * Value for StsdBox (stsd): the sample entries read, avc1 and mp4a, both keys themselves.
 */
public final class StsdChildren extends HashSet {
    public StsdChildren(ChildTypeMap map) {
        this.add(Avc1Box.class);
        this.add(Mp4aBox.class);
    }
}
