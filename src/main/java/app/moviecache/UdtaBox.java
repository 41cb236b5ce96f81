package app.moviecache;

/**
 * Declares no members; ActionTypeMap maps it to ReadyEventSet.
 */
public abstract class UdtaBox extends BoxType {
}
