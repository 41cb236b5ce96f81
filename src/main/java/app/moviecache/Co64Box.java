package app.moviecache;

/**
 * Declares no members; the 'co64' box.
 */
public abstract class Co64Box extends LeafBox {
}
