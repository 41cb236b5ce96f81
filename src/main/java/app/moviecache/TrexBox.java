/*
 * A LeafBox subtype that declares no members of its own.
 */
package app.moviecache;

public abstract class TrexBox extends LeafBox {
}
