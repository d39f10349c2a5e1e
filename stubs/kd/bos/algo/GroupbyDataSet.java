/*
 * Stand-in for the platform's grouping of a DataSet: groupBy(fields) then sum(field[, alias]) for
 * each summed column, then finish(). The result has the group fields and the sums, one row per
 * group in order of first appearance; a sum over only nulls is null.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        source.getRowMeta().getFieldIndex(field);
        sums.add(new String[]{field, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] groupIndexes = new int[groupFields.length];
        int[] sumIndexes = new int[sums.size()];
        Field[] fields = new Field[groupFields.length + sums.size()];
        for (int i = 0; i < groupFields.length; i++) {
            groupIndexes[i] = meta.getFieldIndex(groupFields[i]);
            fields[i] = meta.getField(groupIndexes[i]);
        }
        boolean[] integral = new boolean[sums.size()];
        for (int i = 0; i < sums.size(); i++) {
            sumIndexes[i] = meta.getFieldIndex(sums.get(i)[0]);
            DataType type = meta.getDataType(sumIndexes[i]);
            integral[i] = type == DataType.LongType || type == DataType.IntegerType;
            fields[groupFields.length + i] = new Field(sums.get(i)[1], integral[i] ? DataType.LongType : DataType.BigDecimalType);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            List<Object> key = new ArrayList<>(groupIndexes.length);
            for (int index : groupIndexes) {
                key.add(row[index] == null ? null : DataSet.keyOf(row[index]));
            }
            Object[] group = groups.get(key);
            if (group == null) {
                group = new Object[fields.length];
                for (int i = 0; i < groupIndexes.length; i++) {
                    group[i] = row[groupIndexes[i]];
                }
                groups.put(key, group);
            }
            for (int i = 0; i < sumIndexes.length; i++) {
                BigDecimal value = Row.toBigDecimal(row[sumIndexes[i]]);
                if (value != null) {
                    int at = groupIndexes.length + i;
                    group[at] = group[at] == null ? value : ((BigDecimal) group[at]).add(value);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>(groups.size());
        for (Object[] group : groups.values()) {
            for (int i = 0; i < sumIndexes.length; i++) {
                int at = groupIndexes.length + i;
                if (integral[i] && group[at] != null) {
                    group[at] = ((BigDecimal) group[at]).longValue();
                }
            }
            rows.add(group);
        }
        return new DataSet(new RowMeta(fields), rows);
    }
}
