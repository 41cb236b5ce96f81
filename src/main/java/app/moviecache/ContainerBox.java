package app.moviecache;

/**
 * Declares no members; the container box types (a payload of child boxes) of the movie box's tree
 * extend it.
 */
public abstract class ContainerBox extends BoxType {
}
