package app.moviecache;

/**
 * Declares no members; a ContainerBox subtype that ActionTypeMap maps to CacheEventAlphaChildren.
 */
public abstract class Avc1Box extends ContainerBox {
}
