package app.moviecache;

/**
 * Declares no members; a BoxType subtype that keys CacheBaseCChildren in ActionTypeMap.
 */
public abstract class Mp4aBox extends BoxType {
}
