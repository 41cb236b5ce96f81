package app.moviecache;

/**
 * Declares no members; a CacheEventP subtype that EventSetH lists.
 */
public abstract class CacheEventT extends CacheEventP {
}
