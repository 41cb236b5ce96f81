package app.moviecache;

/**
 * Declares no members; the 'minf' box.
 */
public abstract class MinfBox extends ContainerBox {
}
