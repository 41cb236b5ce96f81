package app.moviecache;

/**
 * Declares no members; a LeafBox subtype that StblChildren lists.
 */
public abstract class CslgBox extends LeafBox {
}
