package app.moviecache;

import java.util.HashSet;

/**
 * Value for CacheTypeU; its one member, CacheTypeV, maps on to EventSetQ.
 */
public final class EventSetN extends HashSet {
    public EventSetN(ActionTypeMap map) {
        this.add(CacheTypeV.class);
    }
}
