/*
 * Stand-in for the platform's cached DataSet: rows kept in memory under a generated cache id, found
 * again through Algo.getCacheDataSet(cacheId); rows are read by range.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CachedDataSet {
    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Up to size rows from index start (0-based). */
    public List<Row> getList(int start, int size) {
        List<Row> list = new ArrayList<>();
        for (int i = Math.max(start, 0); i < rows.size() && i < start + size; i++) {
            list.add(new Row(rowMeta, rows.get(i).clone()));
        }
        return list;
    }
}
