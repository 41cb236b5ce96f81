package app.moviecache;

/**
 * Declares no members; the 'saiz' box.
 */
public abstract class CacheTypeS extends CacheEventP {
}
