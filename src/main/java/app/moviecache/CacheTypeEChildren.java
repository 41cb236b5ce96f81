package app.moviecache;

import java.util.HashSet;

/**
 * Value for CacheTypeE (stsd): the sample entries read, avc1 and mp4a, both keys themselves.
 */
public final class CacheTypeEChildren extends HashSet {
    public CacheTypeEChildren(ActionTypeMap map) {
        this.add(CacheEventAlpha.class);
        this.add(CacheBaseC.class);
    }
}
