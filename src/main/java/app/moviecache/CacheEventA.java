package app.moviecache;

/**
 * Declares no members; a CacheEventP subtype that EventSetT lists.
 */
public abstract class CacheEventA extends CacheEventP {
}
