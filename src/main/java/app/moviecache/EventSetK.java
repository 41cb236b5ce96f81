package app.moviecache;

import java.util.HashSet;

/**
 * Value for CacheTypeN0. CacheTypeU and CacheTypeM in it are also keys, which chain on to
 * EventSetN and EventSetT.
 */
public final class EventSetK extends HashSet {
    public EventSetK(ActionTypeMap map) {
        this.add(CacheEventA0.class);
        this.add(CacheTypeY.class);
        this.add(CacheEventW.class);
        this.add(CacheEventR.class);
        this.add(CacheTypeU.class);
        this.add(CacheTypeM.class);
    }
}
