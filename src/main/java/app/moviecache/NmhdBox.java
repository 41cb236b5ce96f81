package app.moviecache;

/**
 * Declares no members; the 'nmhd' box.
 */
public abstract class NmhdBox extends LeafBox {
}
