/*
 * Holds a pair of values in two public final fields that the constructor sets once.
 */
package kd.fi.fa.common.util;

/**
 * 二元组
 */
public class Tuple<T1, T2> {
    public final T1 item1;
    public final T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
