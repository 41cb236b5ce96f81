package app.moviecache;

public abstract class CacheEventD extends CacheEventP {
}
