package app.moviecache;

/**
 * Declares no members; PartialCacheLoader implements it, and MovieFileReader reports to it.
 */
public interface LoaderHost {
}
