/*
 * Stand-in for the platform's DataSet builder: rows appended as values (by position) or as Rows (by field name),
 * numbers brought to the kind their field declares.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] row = Arrays.copyOf(values, rowMeta.getFieldCount());
        for (int i = 0; i < row.length; i++) {
            row[i] = coerce(row[i], rowMeta.getDataType(i));
        }
        rows.add(row);
        return this;
    }

    public DataSetBuilder append(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(rowMeta.getField(i).getName());
        }
        return append(values);
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }

    private static Object coerce(Object value, DataType type) {
        if (!(value instanceof Number)) {
            return value;
        }
        if (type == DataType.LongType) {
            return Row.toLong(value);
        }
        if (type == DataType.IntegerType) {
            return Row.toLong(value).intValue();
        }
        if (type == DataType.BigDecimalType) {
            return Row.toBigDecimal(value);
        }
        return value;
    }
}
