package app.moviecache;

/**
 * Declares no members; adds only a type under LeafBox.
 */
public abstract class TkhdBox extends LeafBox {
}
