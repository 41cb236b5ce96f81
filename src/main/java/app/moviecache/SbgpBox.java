package app.moviecache;

/**
 * Declares no members; the 'sbgp' box.
 */
public abstract class SbgpBox extends LeafBox {
}
