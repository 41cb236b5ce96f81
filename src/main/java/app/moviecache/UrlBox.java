package app.moviecache;

/**
 * Declares no members; the 'url ' box.
 */
public abstract class UrlBox extends LeafBox {
}
