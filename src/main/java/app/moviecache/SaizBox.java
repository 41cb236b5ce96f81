package app.moviecache;

/**
 * Declares no members; the 'saiz' box.
 */
public abstract class SaizBox extends LeafBox {
}
