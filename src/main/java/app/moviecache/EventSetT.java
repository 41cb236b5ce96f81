package app.moviecache;

import java.util.HashSet;

/**
 * Value for CacheTypeM and the largest set. CacheTypeE in it is also a key, mapped to
 * CacheTypeEChildren, so the chain continues below.
 */
public final class EventSetT extends HashSet {
    public EventSetT(ActionTypeMap map) {
        this.add(CacheTypeE.class);
        this.add(CacheEventD.class);
        this.add(CacheTypeN.class);
        this.add(CacheTypeO.class);
        this.add(CacheTypeK.class);
        this.add(CacheTypeL.class);
        this.add(CacheTypeJ.class);
        this.add(CacheTypeH.class);
        this.add(CacheEventC.class);
        this.add(CacheTypeW.class);
        this.add(CacheEventU.class);
        this.add(CacheTypeX.class);
        this.add(CacheTypeC.class);
        this.add(CacheTypeS.class);
        this.add(CacheTypeI.class);
        this.add(CacheEventA.class);
    }
}
