package app.moviecache;

/**
 * Declares no members; it sits under CacheBaseN, not CacheEventP.
 */
public abstract class CacheEventQ extends CacheBaseN {
}
