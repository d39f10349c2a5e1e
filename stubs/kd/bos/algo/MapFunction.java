/*
 * Stand-in for the platform's row mapping used by DataSet.map: each row becomes the returned
 * values, described by getResultRowMeta().
 */
package kd.bos.algo;

public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
