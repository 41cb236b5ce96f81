package app.moviecache;

/**
 * Declares no members; the 'nmhd' box.
 */
public abstract class CacheTypeY extends CacheEventP {
}
