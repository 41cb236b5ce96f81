package app.moviecache;

import java.util.HashSet;

public final class EventSetH extends HashSet {
    public EventSetH(ActionTypeMap map) {
        this.add(MdhdBox.class);
        this.add(HdlrBox.class);
        this.add(MinfBox.class);
    }
}
