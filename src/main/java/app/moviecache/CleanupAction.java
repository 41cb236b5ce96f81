/*
 * Callback that tears a session down: it stops the session's file reader, drops every pending
 * callback and message on the loader's handler, then clears handler and session so later posts are
 * dropped.
 */
package app.moviecache;

import callback.Callback;

public final class CleanupAction implements Callback {
    public final PartialCacheLoader loader;

    public CleanupAction(PartialCacheLoader partialCacheLoader) {
        this.loader = partialCacheLoader;
    }

    @Override
    public final void call(Object object) {
        MovieFileReader movieFileReader = ((CacheSession)object).reader;
        if (movieFileReader != null) movieFileReader.stopLoading();
        this.loader.handler.removeCallbacksAndMessages(null);
        this.loader.handler = null;
        this.loader.session = null;
    }
}
