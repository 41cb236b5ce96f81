package app.moviecache;

/**
 * Declares no members; the player implements it and TimeDriver posts position updates to it.
 */
public interface DriverListener {
}
