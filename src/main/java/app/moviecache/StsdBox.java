package app.moviecache;

/**
 * Declares no members; the 'stsd' box.
 */
public abstract class StsdBox extends ContainerBox {
}
