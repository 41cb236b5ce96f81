package app.moviecache;

import callback.Callback;

/** Runs a task posted by postToHandler the same way: on the current session, nothing once it is gone. */
public final class HandlerCallbackRunnable extends FrontCallbackRunnable {

    public HandlerCallbackRunnable(PartialCacheLoader partialCacheLoader, Callback task) {
        super(partialCacheLoader, task);
    }
}
