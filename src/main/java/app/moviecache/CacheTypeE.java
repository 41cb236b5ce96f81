package app.moviecache;

/**
 * Declares no members; the 'stsd' box.
 */
public abstract class CacheTypeE extends CacheRoot {
}
