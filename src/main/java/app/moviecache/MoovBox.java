package app.moviecache;

/**
 * The movie box (moov), which holds the tracks; DataLoadedAction hands it to parseBox once it is
 * fully buffered.
 */
public abstract class MoovBox extends ContainerBox {
}
