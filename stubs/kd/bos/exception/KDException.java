/*
 * Stand-in for the platform's base runtime exception, carrying an error code.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("0", message);
    }

    public KDException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.errorCode = new ErrorCode("0", cause.getMessage());
    }

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
