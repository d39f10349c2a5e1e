/*
 * Stand-in for the platform's file-service string helpers.
 */
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return kd.bos.util.StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
