/*
 * Stand-in for the platform's join of two DataSets: join (inner) or leftJoin, one or more
 * on(leftField, rightField) pairs, select of the left and right items, finish(). Keys match by
 * value (numbers of any kind compare by value); a null key matches nothing. Select items may be
 * expressions; their names are looked up on the item's own side first, then on the other.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean leftJoin;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** Items taken from either side, the left side's fields first. */
    public JoinDataSet select(String[] fields) {
        this.leftItems = fields;
        this.rightItems = new String[0];
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = leftFields;
        this.rightItems = rightFields;
        return this;
    }

    public DataSet finish() {
        if (keys.isEmpty()) {
            throw new KDException("join needs at least one on(leftField, rightField)");
        }
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        int[] leftKeys = new int[keys.size()];
        int[] rightKeys = new int[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            leftKeys[i] = leftMeta.getFieldIndex(keys.get(i)[0]);
            rightKeys[i] = rightMeta.getFieldIndex(keys.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> rightIndex = new HashMap<>();
        for (Object[] row : right.rows()) {
            List<Object> key = keyOf(row, rightKeys);
            if (key != null) {
                rightIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        int leftCount = leftMeta.getFieldCount();
        int rightCount = rightMeta.getFieldCount();
        List<Object[]> combined = new ArrayList<>();
        for (Object[] row : left.rows()) {
            List<Object> key = keyOf(row, leftKeys);
            List<Object[]> matches = key == null ? null : rightIndex.get(key);
            if (matches == null || matches.isEmpty()) {
                if (leftJoin) {
                    combined.add(Arrays.copyOf(row, leftCount + rightCount));
                }
                continue;
            }
            for (Object[] match : matches) {
                Object[] values = Arrays.copyOf(row, leftCount + rightCount);
                System.arraycopy(match, 0, values, leftCount, rightCount);
                combined.add(values);
            }
        }
        Field[] fields = new Field[leftCount + rightCount];
        System.arraycopy(leftMeta.getFields(), 0, fields, 0, leftCount);
        System.arraycopy(rightMeta.getFields(), 0, fields, leftCount, rightCount);

        List<AlgoSql.Item> items = new ArrayList<>();
        List<Integer> sides = new ArrayList<>();
        String[] leftSelect = leftItems != null ? leftItems : leftMeta.getFieldNames();
        String[] rightSelect = rightItems != null ? rightItems : rightMeta.getFieldNames();
        for (String item : leftSelect) {
            items.add(AlgoSql.parseSelectItem(item));
            sides.add(0);
        }
        for (String item : rightSelect) {
            items.add(AlgoSql.parseSelectItem(item));
            sides.add(1);
        }
        return DataSet.project(fields, combined, items, null, sides, (name, side) -> {
            int l = leftMeta.indexOf(name);
            int r = rightMeta.indexOf(name);
            if (side == 0) {
                return l >= 0 ? l : (r >= 0 ? leftCount + r : -1);
            }
            return r >= 0 ? leftCount + r : l;
        });
    }

    private static List<Object> keyOf(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            if (row[index] == null) {
                return null;
            }
            key.add(DataSet.keyOf(row[index]));
        }
        return key;
    }
}
