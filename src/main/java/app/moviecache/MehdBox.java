/*
 * Leaf marker for the mehd box, listed in MvexChildren.
 */
package app.moviecache;

public abstract class MehdBox extends LeafBox {
}
