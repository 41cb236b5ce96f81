package app.moviecache;

/**
 * Declares no members; the 'mdhd' box.
 */
public abstract class MdhdBox extends LeafBox {
}
