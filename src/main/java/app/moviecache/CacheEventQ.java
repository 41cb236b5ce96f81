package app.moviecache;

/**
 * Declares no members; it sits under CacheBaseN, not LeafBox.
 */
public abstract class CacheEventQ extends CacheBaseN {
}
