package app.moviecache;

/**
 * Declares no members; the 'subs' box.
 */
public abstract class SubsBox extends LeafBox {
}
