package app.moviecache;

import callback.Callback;

/**
 * Runs a task posted by postToFront on the loader's current session; once cleanup has dropped the
 * session it does nothing.
 */
public class FrontCallbackRunnable implements Runnable {
    public final PartialCacheLoader loader;
    public final Callback task;

    public FrontCallbackRunnable(PartialCacheLoader partialCacheLoader, Callback task) {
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
