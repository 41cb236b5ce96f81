package app.moviecache;

/**
 * Declares no members; a LeafBox subtype that MdiaChildren lists.
 */
public abstract class HdlrBox extends LeafBox {
}
