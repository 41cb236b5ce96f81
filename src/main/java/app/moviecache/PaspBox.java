/*
 * Marker for the pasp box, one of Avc1Children's three entries.
 */
package app.moviecache;

public abstract class PaspBox extends BoxType {
}
