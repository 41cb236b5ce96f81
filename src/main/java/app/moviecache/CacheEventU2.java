/*
 * Abstract type under CacheBaseN that declares no members of its own.
 */
package app.moviecache;

public abstract class CacheEventU2 extends CacheBaseN {
}
