package app.moviecache;

/**
 * Declares no members; the 'sgpd' box.
 */
public abstract class SgpdBox extends LeafBox {
}
