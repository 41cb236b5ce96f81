/*
 * Leaf marker for the ftyp box, one of the top-level types.
 */
package app.moviecache;

public abstract class FtypBox extends LeafBox {
}
