package app.moviecache;

/**
 * Declares no members; the 'mdhd' box.
 */
public abstract class CacheTypeK0 extends CacheEventP {
}
