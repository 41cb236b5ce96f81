/*
 * Callback that asks the session's file reader to start loading again.
 */
package app.moviecache;

import callback.Callback;

public final class RestartLoadingAction implements Callback {
    @Override
    public final void call(Object obj) {
        ((CacheSession) obj).reader.startLoading();
    }
}
