package app.moviecache;

/**
 * Declares no members; the 'saio' box.
 */
public abstract class CacheTypeI extends CacheEventP {
}
