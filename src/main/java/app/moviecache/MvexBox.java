/*
 * Marker for the mvex box; ChildTypeMap maps it to MvexChildren.
 */
package app.moviecache;

public abstract class MvexBox extends BoxType {
}
