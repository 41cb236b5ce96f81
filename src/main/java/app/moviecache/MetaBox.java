package app.moviecache;

/**
 * Declares no members; the 'meta' box.
 */
public abstract class MetaBox extends LeafBox {
}
