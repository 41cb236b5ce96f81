package app.moviecache;

/**
 * Declares no members; the 'sgpd' box.
 */
public abstract class CacheTypeW extends CacheEventP {
}
