package app.moviecache;

/**
 * Declares no members; the 'co64' box.
 */
public abstract class CacheTypeL extends CacheEventP {
}
