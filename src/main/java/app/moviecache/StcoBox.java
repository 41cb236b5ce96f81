package app.moviecache;

/**
 * Declares no members; the 'stco' box.
 */
public abstract class StcoBox extends LeafBox {
}
