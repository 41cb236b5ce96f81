package app.moviecache;

/**
 * Declares no members; a LeafBox subtype that EventSetT lists.
 */
public abstract class CttsBox extends LeafBox {
}
