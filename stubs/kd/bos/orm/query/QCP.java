/*
 * Stand-in for the platform's filter comparison operators.
 */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_equals = ">=";
    public static final String less_than = "<";
    public static final String in = "in";
}
