/*
 * Callback that carries an error report and, when run, fails the given session through
 * reportFailure, where only the session's first failure reaches the player.
 */
package app.moviecache;

import callback.Callback;
import error.ErrorReport;

public final class FailureReport implements Callback {
    public final PartialCacheLoader loader;
    public final ErrorReport error;

    public FailureReport(PartialCacheLoader partialCacheLoader, ErrorReport errorReport) {
        this.loader = partialCacheLoader;
        this.error = errorReport;
    }

    @Override
    public final void call(Object object) {
        this.loader.reportFailure((CacheSession) object, this.error);
    }
}
