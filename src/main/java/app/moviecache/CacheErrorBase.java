package app.moviecache;

/**
 * Declares no members; ActionTypeMap maps it to ReadyEventSet.
 */
public abstract class CacheErrorBase extends CacheBase {
}
