package app.moviecache;

/**
 * Declares no members; a CacheEventP subtype that EventSetK lists.
 */
public abstract class CacheEventR extends CacheEventP {
}
