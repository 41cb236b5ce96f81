package app.moviecache;

/**
 * Declares no members; the 'meta' box.
 */
public abstract class CacheTypeP extends CacheEventP {
}
