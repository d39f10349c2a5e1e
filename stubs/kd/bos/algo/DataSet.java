/*
 * Stand-in for the platform's DataSet: the rows are materialized (Object[] per row, described by a
 * RowMeta). hasNext()/next() and iteration move one cursor through the rows; every operation
 * (select, filter, join, groupBy, orderBy, union, ...) works on all rows and returns a new DataSet.
 * Plain field lists are handled in Java; expressions are evaluated by H2 (see AlgoSql).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.ToIntBiFunction;

import kd.bos.exception.KDException;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** Materializes a JDBC result; column labels, lower-cased, become the field names. */
    public static DataSet fromResultSet(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        int count = meta.getColumnCount();
        Field[] fields = new Field[count];
        for (int i = 0; i < count; i++) {
            fields[i] = new Field(meta.getColumnLabel(i + 1).toLowerCase(Locale.ROOT),
                    DataType.fromJdbc(meta.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (resultSet.next()) {
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = AlgoSql.readValue(resultSet, i + 1, fields[i].getDataType());
            }
            rows.add(values);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<Object[]> rows() {
        return rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("DataSet has no more rows");
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    /** Iterates from the cursor on, moving it like next(). */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        List<Object[]> copied = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            copied.add(row.clone());
        }
        return new DataSet(rowMeta, copied);
    }

    /** Items are field names or expressions, each optionally followed by "[as] alias". */
    public DataSet select(String... selectFields) {
        List<AlgoSql.Item> items = new ArrayList<>(selectFields.length);
        for (String field : selectFields) {
            items.add(AlgoSql.parseSelectItem(field));
        }
        return project(rowMeta.getFields(), rows, items, null, (name, side) -> rowMeta.indexOf(name));
    }

    public DataSet filter(String expression) {
        List<AlgoSql.Token> tokens = AlgoSql.tokenize(expression);
        String where = AlgoSql.toH2(tokens, rowMeta::indexOf, expression);
        AlgoSql.Result result = AlgoSql.run(rowMeta.getFields(), rows, Collections.emptyList(), where);
        List<Object[]> kept = new ArrayList<>(result.rowIndexes.size());
        for (int index : result.rowIndexes) {
            kept.add(rows.get(index).clone());
        }
        return new DataSet(rowMeta, kept);
    }

    /** Appends a column computed from an expression (evaluated by H2 unless it is a field name). */
    public DataSet addField(String expression, String alias) {
        List<AlgoSql.Item> items = new ArrayList<>();
        Field[] fields = rowMeta.getFields();
        List<Integer> copies = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            copies.add(i);
            items.add(null);
        }
        copies.add(null);
        items.add(AlgoSql.parseExpression(expression, alias));
        return project(fields, rows, items, copies, (name, side) -> rowMeta.indexOf(name));
    }

    /** Appends columns holding null. */
    public DataSet addNullField(String... fieldNames) {
        Field[] fields = rowMeta.getFields();
        Field[] newFields = Arrays.copyOf(fields, fields.length + fieldNames.length);
        for (int i = 0; i < fieldNames.length; i++) {
            newFields[fields.length + i] = new Field(fieldNames[i], DataType.StringType);
        }
        List<Object[]> newRows = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            newRows.add(Arrays.copyOf(row, newFields.length));
        }
        return new DataSet(new RowMeta(newFields), newRows);
    }

    public DataSet removeFields(String... fieldNames) {
        Set<String> removed = new HashSet<>();
        for (String name : fieldNames) {
            rowMeta.getFieldIndex(name);
            removed.add(name.trim().toLowerCase(Locale.ROOT));
        }
        Field[] fields = rowMeta.getFields();
        List<Integer> keep = new ArrayList<>();
        List<Field> kept = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            if (!removed.contains(fields[i].getName().toLowerCase(Locale.ROOT))) {
                keep.add(i);
                kept.add(fields[i]);
            }
        }
        List<Object[]> newRows = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[keep.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row[keep.get(i)];
            }
            newRows.add(values);
        }
        return new DataSet(new RowMeta(kept.toArray(new Field[0])), newRows);
    }

    /** Rows of this and the other DataSets, the other sets' columns taken by field name; the fields are this one's. */
    public DataSet union(DataSet... others) {
        List<Object[]> all = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            all.add(row.clone());
        }
        for (DataSet other : others) {
            if (other.rowMeta.getFieldCount() != rowMeta.getFieldCount()) {
                throw new KDException("union needs the same number of fields: " + Arrays.toString(rowMeta.getFieldNames())
                        + " / " + Arrays.toString(other.rowMeta.getFieldNames()));
            }
            int[] columns = new int[rowMeta.getFieldCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = other.rowMeta.getFieldIndex(rowMeta.getField(i).getName());
            }
            for (Object[] row : other.rows) {
                Object[] lined = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    lined[i] = row[columns[i]];
                }
                all.add(lined);
            }
        }
        return new DataSet(rowMeta, all);
    }

    /** Sorts stably by "field [asc|desc]" items; nulls come first in ascending order. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> comparator = null;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = (a, b) -> compareValues(a[index], b[index]);
            if (desc) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        List<Object[]> sorted = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            sorted.add(row.clone());
        }
        if (comparator != null) {
            sorted.sort(comparator);
        }
        return new DataSet(rowMeta, sorted);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields == null ? new String[0] : groupFields);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, false);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, true);
    }

    /** Number of rows whose field is not null, or of its distinct values. */
    public int count(String field, boolean distinct) {
        int index = rowMeta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Object[] row : rows) {
            if (row[index] == null) {
                continue;
            }
            if (!distinct || seen.add(keyOf(row[index]))) {
                count++;
            }
        }
        return count;
    }

    public DataSet map(MapFunction function) {
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> mapped = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            mapped.add(function.map(new Row(rowMeta, row)));
        }
        return new DataSet(resultMeta, mapped);
    }

    /**
     * The hint is ignored, and the rows stay in the static map with no expiry, whereas the
     * platform's CacheHint carries cache options such as page size and time-out.
     */
    public CachedDataSet cache(CacheHint hint) {
        return Algo.register(new CachedDataSet(rowMeta, copy().rows));
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(rowMeta.getFieldNames()) + " rows=" + rows.size();
    }

    /**
     * Builds the output rows for a list of items. An item with a plain field name (or a null item
     * with a copy index) is copied in Java; the other items are evaluated by H2 in one query.
     */
    static DataSet project(Field[] sourceFields, List<Object[]> sourceRows, List<AlgoSql.Item> items,
                           List<Integer> copyIndexes, ToIntBiFunction<String, Integer> resolver) {
        return project(sourceFields, sourceRows, items, copyIndexes, null, resolver);
    }

    /** sides: per item, the join side whose fields are looked up first (null: side 0). */
    static DataSet project(Field[] sourceFields, List<Object[]> sourceRows, List<AlgoSql.Item> items,
                           List<Integer> copyIndexes, List<Integer> sides, ToIntBiFunction<String, Integer> resolver) {
        int size = items.size();
        int[] copy = new int[size];
        Field[] outFields = new Field[size];
        List<String> h2Selects = new ArrayList<>();
        int[] h2Position = new int[size];
        for (int i = 0; i < size; i++) {
            AlgoSql.Item item = items.get(i);
            int side = sides == null ? 0 : sides.get(i);
            Integer fixed = copyIndexes == null ? null : copyIndexes.get(i);
            if (fixed != null) {
                copy[i] = fixed;
                outFields[i] = sourceFields[fixed];
                continue;
            }
            String plain = item.plainName();
            int index = plain == null ? -1 : resolver.applyAsInt(plain, side);
            if (index >= 0) {
                copy[i] = index;
                String name = item.alias != null ? item.alias : sourceFields[index].getName();
                outFields[i] = new Field(name, sourceFields[index].getDataType());
            } else {
                copy[i] = -1;
                h2Position[i] = h2Selects.size();
                h2Selects.add(AlgoSql.toH2(item.expr, name -> resolver.applyAsInt(name, side), item.text));
            }
        }
        AlgoSql.Result result = null;
        if (!h2Selects.isEmpty()) {
            result = AlgoSql.run(sourceFields, sourceRows, h2Selects, null);
            for (int i = 0; i < size; i++) {
                if (copy[i] < 0) {
                    outFields[i] = new Field(items.get(i).outputName(), result.types[h2Position[i]]);
                }
            }
        }
        List<Object[]> outRows = new ArrayList<>(sourceRows.size());
        for (int r = 0; r < sourceRows.size(); r++) {
            Object[] source = sourceRows.get(r);
            Object[] values = new Object[size];
            for (int i = 0; i < size; i++) {
                values[i] = copy[i] >= 0 ? source[copy[i]] : result.values.get(r)[h2Position[i]];
            }
            outRows.add(values);
        }
        return new DataSet(new RowMeta(outFields), outRows);
    }

    /** Key for matching values: numbers by value, dates by time, others as they are. */
    static Object keyOf(Object value) {
        if (value instanceof Number) {
            BigDecimal number = Row.toBigDecimal(value).stripTrailingZeros();
            return number.signum() == 0 ? BigDecimal.ZERO : number;
        }
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Row.toBigDecimal(a).compareTo(Row.toBigDecimal(b));
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
