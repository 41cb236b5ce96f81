package app.moviecache;

import java.util.HashMap;

/**
 * Maps a class to a set of classes. Several sets contain keys of this map, so entries chain, for
 * example CacheTypeF0 to CacheTypeN0 to CacheTypeU to CacheTypeV.
 */
public final class ActionTypeMap extends HashMap {
    public ActionTypeMap() {
        this.put(DataBox.class, new DataBoxChildren(this));
        this.put(CacheBaseE.class, new CacheBaseEChildren(this));
        this.put(CacheErrorBase.class, new ReadyEventSet(this));
        this.put(CacheTypeZ.class, new EventSetE(this));
        this.put(CacheTypeF0.class, new EventSetH(this));
        this.put(CacheTypeN0.class, new EventSetK(this));
        this.put(CacheTypeU.class, new EventSetN(this));
        this.put(CacheTypeV.class, new EventSetQ(this));
        this.put(CacheTypeM.class, new EventSetT(this));
        this.put(CacheTypeE.class, new CacheTypeEChildren(this));
        this.put(CacheEventAlpha.class, new CacheEventAlphaChildren(this));
        this.put(CacheTypeC0.class, new CacheTypeC0Children(this));
        this.put(CacheBaseC.class, new CacheBaseCChildren(this));
    }
}
