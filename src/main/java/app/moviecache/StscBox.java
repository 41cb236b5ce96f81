package app.moviecache;

/**
 * Declares no members; the 'stsc' box.
 */
public abstract class StscBox extends LeafBox {
}
