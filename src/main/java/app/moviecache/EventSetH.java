package app.moviecache;

import java.util.HashSet;

public final class EventSetH extends HashSet {
    public EventSetH(ActionTypeMap map) {
        this.add(CacheTypeK0.class);
        this.add(CacheEventT.class);
        this.add(CacheTypeN0.class);
    }
}
