package app.moviecache;

import java.util.HashSet;

/**
 * Value for MinfBox. DinfBox and StblBox in it are also keys, which chain on to
 * DinfChildren and StblChildren.
 */
public final class MinfChildren extends HashSet {
    public MinfChildren(ChildTypeMap map) {
        this.add(VmhdBox.class);
        this.add(NmhdBox.class);
        this.add(SmhdBox.class);
        this.add(HmhdBox.class);
        this.add(DinfBox.class);
        this.add(StblBox.class);
    }
}
