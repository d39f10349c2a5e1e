/*
 * Stand-in for the platform's DataSet cache options; the stand-in keeps cached rows in memory, so
 * only the default hint exists.
 */
package kd.bos.algo;

public class CacheHint {
    private static final CacheHint DEFAULT = new CacheHint();

    private CacheHint() {
    }

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
