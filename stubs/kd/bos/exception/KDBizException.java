/*
 * Stand-in for the platform's business exception: a failure whose message is meant for the user.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
