package app.moviecache;

import java.util.HashSet;

/**
 * Value for Mp4aBox (mp4a): esds.
 */
public final class Mp4aChildren extends HashSet {
    public Mp4aChildren(ChildTypeMap map) {
        this.add(EsdsBox.class);
    }
}
