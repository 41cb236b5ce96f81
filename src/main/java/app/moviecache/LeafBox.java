package app.moviecache;

/**
 * Declares no members; the box types read here as a plain payload, with no child boxes, extend it.
 */
public abstract class LeafBox extends BoxType {
}
