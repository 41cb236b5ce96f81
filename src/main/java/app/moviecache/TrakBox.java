package app.moviecache;

/**
 * Declares no members; the 'trak' box.
 */
public abstract class TrakBox extends ContainerBox {
}
