package app.moviecache;

public abstract class CacheEventF extends CacheEventP {
}
