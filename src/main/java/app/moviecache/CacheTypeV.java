package app.moviecache;

/**
 * Declares no members; the 'dref' box.
 */
public abstract class CacheTypeV extends CacheRoot {
}
