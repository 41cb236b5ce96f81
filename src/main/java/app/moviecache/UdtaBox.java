package app.moviecache;

/**
 * Declares no members; ChildTypeMap maps it to UdtaChildren.
 */
public abstract class UdtaBox extends BoxType {
}
