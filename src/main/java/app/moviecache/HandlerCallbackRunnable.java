package app.moviecache;

import callback.Callback;

/**
 * Runs a task posted by postToHandler on the loader's current session; once cleanup has dropped the
 * session it does nothing.
 */
public final class HandlerCallbackRunnable implements Runnable {
    public final PartialCacheLoader loader;
    public final Callback task;

    public HandlerCallbackRunnable(PartialCacheLoader partialCacheLoader, Callback task) {
        this.loader = partialCacheLoader;
        this.task = task;
    }

    @Override
    public final void run() {
        CacheSession cacheSession = this.loader.session;
        if (cacheSession == null) return;
        this.task.call(cacheSession);
    }
}
