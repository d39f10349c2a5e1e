/*
 * Renders an exception and its causes on one line. Each layer is written as its simple class name
 * and message, outermost first, joined by " <- ".
 */
package kd.fi.fa.common.util;

/**
 * 异常信息：异常及其各层原因的类型和消息
 */
public class ThrowableHelper {
    public static String toString(Throwable e) {
        StringBuilder text = new StringBuilder();
        // Stops when a cause is null or is the exception itself. For example, a wrapper around an
        // IOException prints "RuntimeException: x <- IOException: y".
        for (Throwable cause = e; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (text.length() > 0) {
                text.append(" <- ");
            }
            text.append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage());
        }
        return text.toString();
    }
}
