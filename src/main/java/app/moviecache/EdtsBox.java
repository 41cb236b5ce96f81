package app.moviecache;

/**
 * Declares no members; the 'edts' box.
 */
public abstract class EdtsBox extends ContainerBox {
}
