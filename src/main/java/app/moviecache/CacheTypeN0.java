package app.moviecache;

/**
 * Declares no members; the 'minf' box.
 */
public abstract class CacheTypeN0 extends CacheRoot {
}
