/*
 * Stand-in for the platform's resource manager: no translations are shipped, so every lookup returns
 * its default text.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String defaultText, String key, String project, Object... args) {
        return defaultText;
    }
}
