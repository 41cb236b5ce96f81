package app.moviecache;

/**
 * Declares no members; adds only a type under CacheEventP.
 */
public abstract class CacheEventO extends CacheEventP {
}
