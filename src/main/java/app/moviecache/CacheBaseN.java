/*
 * Abstract type under BoxType that declares no members of its own.
 */
package app.moviecache;

public abstract class CacheBaseN extends BoxType {
}
