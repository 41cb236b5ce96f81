package app.moviecache;

import java.util.HashSet;

/**
 * Value for DinfBox; its one member, DrefBox, maps on to EventSetQ.
 */
public final class EventSetN extends HashSet {
    public EventSetN(ActionTypeMap map) {
        this.add(DrefBox.class);
    }
}
