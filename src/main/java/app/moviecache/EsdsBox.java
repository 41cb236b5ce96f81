/*
 * Leaf marker for the esds box, the only Mp4aChildren entry.
 */
package app.moviecache;

public abstract class EsdsBox extends LeafBox {
}
