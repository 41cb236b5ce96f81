package app.moviecache;

import java.util.HashSet;

/**
 * Value for CacheTypeV. Neither CacheTypeR nor CacheTypeT is a key in ActionTypeMap, so the chain
 * ends here.
 */
public final class EventSetQ extends HashSet {
    public EventSetQ(ActionTypeMap map) {
        this.add(CacheTypeR.class);
        this.add(CacheTypeT.class);
    }
}
