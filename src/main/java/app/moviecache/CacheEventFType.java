package app.moviecache;

public abstract class CacheEventFType extends CacheEventP {
}
