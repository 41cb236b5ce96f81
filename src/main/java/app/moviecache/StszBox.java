package app.moviecache;

/**
 * Declares no members; the 'stsz' box.
 */
public abstract class StszBox extends LeafBox {
}
