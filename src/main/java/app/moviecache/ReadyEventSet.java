package app.moviecache;

import java.util.HashSet;

/**
 * Value for CacheErrorBase in ActionTypeMap; it holds only CacheTypeP.
 */
public final class ReadyEventSet extends HashSet {
    public ReadyEventSet(ActionTypeMap map) {
        this.add(CacheTypeP.class);
    }
}
