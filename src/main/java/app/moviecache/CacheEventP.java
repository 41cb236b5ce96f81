package app.moviecache;

/**
 * Declares no members; most CacheEvent classes here extend it.
 */
public abstract class CacheEventP extends CacheBase {
}
