package app.moviecache;

/**
 * Declares no members; a CacheBase subtype that keys CacheBaseCChildren in ActionTypeMap.
 */
public abstract class CacheBaseC extends CacheBase {
}
