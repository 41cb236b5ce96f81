package app.moviecache;

import java.util.HashSet;

/**
 * Value for CacheTypeC0 (trak): tkhd, mdia and edts; CacheTypeF0 and CacheTypeZ chain on.
 */
public final class CacheTypeC0Children extends HashSet {
    public CacheTypeC0Children(ActionTypeMap map) {
        this.add(CacheEventZ.class);
        this.add(CacheTypeF0.class);
        this.add(CacheTypeZ.class);
    }
}
