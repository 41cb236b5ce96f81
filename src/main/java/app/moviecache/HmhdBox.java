package app.moviecache;

/**
 * Declares no members; a LeafBox subtype that MinfChildren lists.
 */
public abstract class HmhdBox extends LeafBox {
}
