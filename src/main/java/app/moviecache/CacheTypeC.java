package app.moviecache;

/**
 * Declares no members; the 'stsc' box.
 */
public abstract class CacheTypeC extends CacheEventP {
}
