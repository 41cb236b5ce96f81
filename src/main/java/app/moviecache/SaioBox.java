package app.moviecache;

/**
 * Declares no members; the 'saio' box.
 */
public abstract class SaioBox extends LeafBox {
}
