/*
 * Stand-in for the platform's row description of a DataSet: the ordered fields. Names are looked
 * up case-insensitively; when two fields share a name the first one is found.
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDException;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            indexes.putIfAbsent(this.fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public int getFieldIndex(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new KDException("Field " + name + " not found in " + String.join(",", getFieldNames()));
        }
        return index;
    }

    /** Index of the field, or -1. */
    int indexOf(String name) {
        Integer index = indexes.get(name.trim().toLowerCase(Locale.ROOT));
        return index == null ? -1 : index;
    }

    DataType getDataType(int index) {
        return fields[index].getDataType();
    }
}
