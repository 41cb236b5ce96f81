package app.moviecache;

/**
 * Declares no members; a LeafBox subtype that StblChildren lists.
 */
public abstract class StssBox extends LeafBox {
}
