/*
 * Child set for MdiaBox: mdhd, hdlr and minf, itself a key.
 */
package app.moviecache;

import java.util.HashSet;

public final class MdiaChildren extends HashSet {
    public MdiaChildren(ChildTypeMap map) {
        this.add(MdhdBox.class);
        this.add(HdlrBox.class);
        this.add(MinfBox.class);
    }
}
