package app.moviecache;

/**
 * Declares no members; a ContainerBox subtype that ChildTypeMap maps to Avc1Children.
 */
public abstract class Avc1Box extends ContainerBox {
}
