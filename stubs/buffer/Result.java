// Stand-in for the ad SDK's result type (no registry serves it): a value or an error report.
package buffer;

import error.ErrorReport;

public final class Result {
    public final boolean success;
    public final Object value;
    public final ErrorReport error;

    private Result(boolean success, Object value, ErrorReport error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static Result success(Object value) {
        return new Result(true, value, null);
    }

    public static Result failure(ErrorReport error) {
        return new Result(false, null, error);
    }
}
