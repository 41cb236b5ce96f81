// Stand-in for the ad SDK's error report (no registry serves it): a code, a message and a cause.
package error;

public final class ErrorReport {
    public final ErrorCode code;
    public final String message;
    public final Throwable cause;
    public final ErrorReport previous;

    public ErrorReport(ErrorCode code, String message, Throwable cause, ErrorReport previous) {
        this.code = code;
        this.message = message;
        this.cause = cause;
        this.previous = previous;
    }
}
