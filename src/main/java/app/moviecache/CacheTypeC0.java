package app.moviecache;

/**
 * Declares no members; the 'trak' box.
 */
public abstract class CacheTypeC0 extends CacheRoot {
}
