package app.moviecache;

public abstract class CacheBaseI extends CacheBase {
}
