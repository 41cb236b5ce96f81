package app.moviecache;

public abstract class CacheEventI extends CacheEventP {
}
