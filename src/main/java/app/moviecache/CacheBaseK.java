package app.moviecache;

/**
 * Declares no members; adds only a type under CacheBase.
 */
public abstract class CacheBaseK extends CacheBase {
}
