package app.moviecache;

/**
 * Declares no members; a LeafBox subtype and the only entry of EdtsChildren.
 */
public abstract class ElstBox extends LeafBox {
}
