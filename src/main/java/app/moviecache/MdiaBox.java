package app.moviecache;

/**
 * Declares no members; the 'mdia' box.
 */
public abstract class MdiaBox extends ContainerBox {
}
