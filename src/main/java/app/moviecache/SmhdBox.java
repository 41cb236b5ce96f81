package app.moviecache;

/**
 * Declares no members; a LeafBox subtype that EventSetK lists.
 */
public abstract class SmhdBox extends LeafBox {
}
