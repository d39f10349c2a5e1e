/*
 * Stand-in for the platform's dynamic data object. Values are kept by lower-case property name, so
 * names match in any case. get("a.b") walks references, get("x_id") gives a reference's id.
 * References are held as ids and read as DynamicObjects of the target entity that load their other
 * values from the database on first use. Entries are DynamicObjectCollections, read from the
 * database on first use for objects that came from it. Objects of a flat type (query results) keep
 * the values as read: references stay ids. An unknown property name throws KDException.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;

public class DynamicObject {
    private static final String PK = "id";

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    /** A reference whose values other than the id have not been read yet. */
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /**
     * The key is always read under the fixed name "id" in this stub, whatever property the type
     * marks as its primary key, unlike the platform, which reads the value of the type's primary
     * key property.
     */
    public Object getPkValue() {
        return values.get(PK);
    }

    public Object get(String name) {
        String key = key(name);
        DynamicProperty property = type.getProperty(key);
        if (property != null) {
            return getValue(property);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = type.getProperty(key.substring(0, dot));
            if (head instanceof BasedataProp) {
                DynamicObject reference = getDynamicObject(head.getName());
                return reference == null ? null : reference.get(key.substring(dot + 1));
            }
        }
        DynamicProperty reference = referenceOfIdName(key);
        if (reference != null) {
            return referenceId(reference);
        }
        throw unknown(name);
    }

    public void set(String name, Object value) {
        String key = key(name);
        DynamicProperty property = type.getProperty(key);
        if (property == null) {
            property = referenceOfIdName(key);
        }
        if (property == null) {
            throw unknown(name);
        }
        if (lazy && !PK.equals(property.getName().toLowerCase(Locale.ROOT))) {
            ensureLoaded();
        }
        values.put(property.getName().toLowerCase(Locale.ROOT), normalize(property, value));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return false;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? null : new BigDecimal(text);
        }
        throw new KDException("Property '" + name + "' of " + type.getName() + " is not a number: " + value);
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        throw new KDException("Property '" + name + "' of " + type.getName() + " is not a date: " + value);
    }

    public DynamicObject getDynamicObject(String name) {
        String key = key(name);
        DynamicProperty property = type.getProperty(key);
        if (property == null) {
            int dot = key.indexOf('.');
            if (dot > 0 && type.getProperty(key.substring(0, dot)) instanceof BasedataProp) {
                DynamicObject reference = getDynamicObject(key.substring(0, dot));
                return reference == null ? null : reference.getDynamicObject(key.substring(dot + 1));
            }
            throw unknown(name);
        }
        Object value = getValue(property);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (property instanceof BasedataProp) {
            return toReference((BasedataProp) property, value);
        }
        throw new KDException("Property '" + name + "' of " + type.getName() + " is not a reference.");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = key(name);
        DynamicProperty property = type.getProperty(key);
        if (property == null) {
            int dot = key.indexOf('.');
            if (dot > 0 && type.getProperty(key.substring(0, dot)) instanceof BasedataProp) {
                DynamicObject reference = getDynamicObject(key.substring(0, dot));
                return reference == null ? null : reference.getDynamicObjectCollection(key.substring(dot + 1));
            }
            throw unknown(name);
        }
        if (!(property instanceof EntryProp)) {
            throw new KDException("Property '" + name + "' of " + type.getName() + " is not an entry.");
        }
        ensureLoaded();
        String valueKey = property.getName().toLowerCase(Locale.ROOT);
        Object value = values.get(valueKey);
        if (value == null) {
            EntryProp entryProp = (EntryProp) property;
            if (state.getFromDatabase() && toLong(getPkValue()) != 0L) {
                value = ORM.loadEntries(this, entryProp);
            } else {
                value = new DynamicObjectCollection(entryProp.getItemType());
            }
            values.put(valueKey, value);
        }
        return (DynamicObjectCollection) value;
    }

    // ---- used by the stand-in ORM ----

    /** A reference holding only its id; its other values are read from the database on first use. */
    public static DynamicObject createReference(DynamicObjectType type, Object pk) {
        DynamicObject reference = new DynamicObject(type);
        reference.values.put(PK, pk);
        reference.lazy = type.getAlias() != null;
        return reference;
    }

    /** Whether a value (possibly null) is held for the property; unloaded entries are not. */
    public boolean hasValue(String propertyName) {
        return values.containsKey(key(propertyName));
    }

    /** The held value without conversion (references may be ids or objects). */
    public Object getRawValue(String propertyName) {
        return values.get(key(propertyName));
    }

    /** Stores a value read from the database, converted to the property's value type. */
    public void putRawValue(DynamicProperty property, Object value) {
        Object normalized = normalize(property, value);
        if (normalized instanceof BigDecimal) {
            // DECIMAL(23,10) columns give ten decimals; keep the plain value (1.5, not 1.5000000000).
            BigDecimal plain = ((BigDecimal) normalized).stripTrailingZeros();
            normalized = plain.scale() < 0 ? plain.setScale(0) : plain;
        }
        values.put(property.getName().toLowerCase(Locale.ROOT), normalized);
    }

    /** Reads the values of a reference that holds only its id. */
    public void ensureLoaded() {
        if (lazy) {
            lazy = false;
            ORM.loadInto(this);
        }
    }

    /** Copies the values into a new object of the same type (entries deep, references shared). */
    public DynamicObject copy(boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(type);
        copy.lazy = lazy;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    rowsCopy.add(row.copy(clearPrimaryKey));
                }
                value = rowsCopy;
            }
            copy.values.put(entry.getKey(), value);
        }
        if (clearPrimaryKey) {
            if (type.getPrimaryKey() != null) {
                copy.values.put(PK, 0L);
            }
        } else {
            copy.state.setFromDatabase(state.getFromDatabase());
        }
        return copy;
    }

    private Object getValue(DynamicProperty property) {
        String valueKey = property.getName().toLowerCase(Locale.ROOT);
        if (property instanceof EntryProp) {
            return getDynamicObjectCollection(property.getName());
        }
        if (lazy && !PK.equals(valueKey)) {
            ensureLoaded();
        }
        Object value = values.get(valueKey);
        if (property instanceof BasedataProp && !type.isFlat() && !(value instanceof DynamicObject)) {
            DynamicObject reference = toReference((BasedataProp) property, value);
            if (reference != null) {
                values.put(valueKey, reference);
            }
            return reference;
        }
        return value;
    }

    private DynamicObject toReference(BasedataProp property, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = toLong(value);
        if (id == 0L) {
            return null;
        }
        return ORM.reference(property.getBaseEntityId(), id);
    }

    private long referenceId(DynamicProperty reference) {
        if (lazy) {
            ensureLoaded();
        }
        return toLong(values.get(reference.getName().toLowerCase(Locale.ROOT)));
    }

    private DynamicProperty referenceOfIdName(String key) {
        if (key.endsWith("_id")) {
            DynamicProperty reference = type.getProperty(key.substring(0, key.length() - 3));
            if (reference instanceof BasedataProp) {
                return reference;
            }
        }
        return null;
    }

    private static String key(String name) {
        if (name == null) {
            throw new KDException("Property name is null.");
        }
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private KDException unknown(String name) {
        return new KDException("Property '" + name + "' does not exist in entity " + type.getName() + ".");
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return new BigDecimal(text).longValue();
        }
    }

    /** Converts a value to the property's value type (Long, Integer, BigDecimal, Boolean, Date, String). */
    static Object normalize(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            return value instanceof DynamicObject ? value : (Object) toLong(value);
        }
        if (property instanceof LongProp) {
            return value instanceof DynamicObject || value instanceof Number || value instanceof String
                    ? (Object) toLong(value) : value;
        }
        if (property instanceof IntegerProp) {
            return value instanceof Number || value instanceof String || value instanceof Boolean
                    ? (Object) (int) toLong(value) : value;
        }
        if (property instanceof DecimalProp) {
            if (value instanceof BigDecimal) {
                return value;
            }
            if (value instanceof Number || value instanceof String) {
                String text = value.toString().trim();
                return text.isEmpty() ? null : new BigDecimal(text);
            }
            return value;
        }
        if (property instanceof BooleanProp) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String text = value.toString().trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (property instanceof DateProp) {
            if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date) {
                return new Date(((Date) value).getTime());
            }
            if (value instanceof java.time.LocalDateTime) {
                return new Date(java.sql.Timestamp.valueOf((java.time.LocalDateTime) value).getTime());
            }
            if (value instanceof java.time.LocalDate) {
                return new Date(java.sql.Date.valueOf((java.time.LocalDate) value).getTime());
            }
            return value;
        }
        if (property instanceof TextProp) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!first) {
                text.append(", ");
            }
            first = false;
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            text.append(entry.getKey()).append('=').append(value);
        }
        return text.append('}').toString();
    }
}
