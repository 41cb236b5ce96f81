package app.moviecache;

/**
 * Declares no members; the 'stbl' box.
 */
public abstract class StblBox extends ContainerBox {
}
