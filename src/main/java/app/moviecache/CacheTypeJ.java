package app.moviecache;

/**
 * Declares no members; the 'sdtp' box.
 */
public abstract class CacheTypeJ extends CacheEventP {
}
