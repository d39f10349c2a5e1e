/*
 * Stand-in for the platform's dynamic entity type: a name, the table it is stored in (alias), the
 * primary key column and the properties. Property names are matched case-insensitively. Entry row
 * types also know their parent-id and sequence columns; flat types describe query results.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectType {
    private final String name;
    private String alias;
    private String pkColumn;
    private String parentColumn;
    private String seqColumn;
    private boolean flat;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table that holds the rows. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    /** Entry row types only: the column holding the parent's primary key. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /** Entry row types only: the column holding the row order. */
    public String getSeqColumn() {
        return seqColumn;
    }

    public void setSeqColumn(String seqColumn) {
        this.seqColumn = seqColumn;
    }

    /** Flat types hold query results keyed by select alias: values stay as read (ids, not objects). */
    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    /** Adds a property; a second property of the same name keeps the first. */
    public void addProperty(DynamicProperty property) {
        properties.putIfAbsent(property.getName().toLowerCase(Locale.ROOT), property);
    }

    /** The property of that name in any case, or null. */
    public DynamicProperty getProperty(String propertyName) {
        if (propertyName == null) {
            return null;
        }
        return properties.get(propertyName.trim().toLowerCase(Locale.ROOT));
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    /** The primary key property ("id"), or null for flat types without an id column. */
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public DynamicObject createInstance() {
        DynamicObject object = new DynamicObject(this);
        if (!flat && getPrimaryKey() != null) {
            object.set("id", 0L);
        }
        return object;
    }

    @Override
    public String toString() {
        return name;
    }
}
