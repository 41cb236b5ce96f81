package app.moviecache;

/**
 * Declares no members; a CacheEventP subtype that EventSetK lists.
 */
public abstract class CacheEventA0 extends CacheEventP {
}
