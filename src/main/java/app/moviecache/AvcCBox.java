/*
 * Member-less marker for the avcC box; Avc1Children lists it as a child.
 */
package app.moviecache;

public abstract class AvcCBox extends BoxType {
}
