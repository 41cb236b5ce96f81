package app.moviecache;

public abstract class CacheBaseH extends CacheBase {
}
