package app.moviecache;

/**
 * Declares no members; the 'mdia' box.
 */
public abstract class CacheTypeF0 extends CacheRoot {
}
