package app.moviecache;

public abstract class CacheEventG extends CacheEventP {
}
