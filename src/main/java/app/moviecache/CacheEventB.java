package app.moviecache;

/**
 * Declares no members; a CacheEventP subtype and the only entry of EventSetE.
 */
public abstract class CacheEventB extends CacheEventP {
}
