package app.moviecache;

/**
 * Declares no members; adds only a type under BoxType.
 */
public abstract class CacheBaseL2 extends BoxType {
}
