package app.moviecache;

/**
 * Declares no members; the 'dref' box.
 */
public abstract class DrefBox extends ContainerBox {
}
