package app.moviecache;

import java.util.HashSet;

/**
 * Value for DataBox (moov): mvhd, trak, mvex and udta. CacheTypeC0, CacheBaseE and CacheErrorBase
 * in it are also keys.
 */
public final class DataBoxChildren extends HashSet {
    public DataBoxChildren(ActionTypeMap map) {
        this.add(CacheEventO.class);
        this.add(CacheTypeC0.class);
        this.add(CacheBaseE.class);
        this.add(CacheErrorBase.class);
    }
}
