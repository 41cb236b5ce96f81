package app.moviecache;

/**
 * Declares no members; the 'stz2' box.
 */
public abstract class Stz2Box extends LeafBox {
}
