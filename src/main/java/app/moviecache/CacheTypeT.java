package app.moviecache;

/**
 * Declares no members; the 'urn ' box.
 */
public abstract class CacheTypeT extends CacheEventP {
}
