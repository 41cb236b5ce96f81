package app.moviecache;

/**
 * Declares no members; the 'stsz' box.
 */
public abstract class CacheTypeN extends CacheEventP {
}
