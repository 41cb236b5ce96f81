package app.moviecache;

/**
 * Declares no members; a CacheRoot subtype that ActionTypeMap maps to CacheEventAlphaChildren.
 */
public abstract class CacheEventAlpha extends CacheRoot {
}
