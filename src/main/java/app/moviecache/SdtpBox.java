package app.moviecache;

/**
 * Declares no members; the 'sdtp' box.
 */
public abstract class SdtpBox extends LeafBox {
}
