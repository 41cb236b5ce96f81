package app.moviecache;

/**
 * Declares no members; a LeafBox subtype that EventSetH lists.
 */
public abstract class HdlrBox extends LeafBox {
}
