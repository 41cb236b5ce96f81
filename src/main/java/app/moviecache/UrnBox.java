package app.moviecache;

/**
 * Declares no members; the 'urn ' box.
 */
public abstract class UrnBox extends LeafBox {
}
