package app.moviecache;

/**
 * Declares no members; adds only a type under BoxType.
 */
public abstract class BtrtBox extends BoxType {
}
