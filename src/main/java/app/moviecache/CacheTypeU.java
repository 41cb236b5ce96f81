package app.moviecache;

/**
 * Declares no members; the 'dinf' box.
 */
public abstract class CacheTypeU extends CacheRoot {
}
