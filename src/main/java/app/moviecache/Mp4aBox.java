package app.moviecache;

/**
 * Declares no members; a BoxType subtype that keys Mp4aChildren in ChildTypeMap.
 */
public abstract class Mp4aBox extends BoxType {
}
