package app.moviecache;

/**
 * Declares no members; the 'dinf' box.
 */
public abstract class DinfBox extends ContainerBox {
}
