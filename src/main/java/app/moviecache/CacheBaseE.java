package app.moviecache;

public abstract class CacheBaseE extends CacheBase {
}
