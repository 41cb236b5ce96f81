/*
 * Leaf marker for stts, whose durations TrackExtractor accumulates into sample times.
 */
package app.moviecache;

public abstract class SttsBox extends LeafBox {
}
