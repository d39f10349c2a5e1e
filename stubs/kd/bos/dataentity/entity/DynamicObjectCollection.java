/*
 * Stand-in for the platform's collection of dynamic objects: entry rows of an object, or the rows
 * of a query result.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final transient Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        super(rows);
        this.type = type;
        this.parent = parent;
    }

    /** The type of the rows (null when the collection was built without one). */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    /** Adds and returns a new empty row of the collection's type. */
    public DynamicObject addNew() {
        if (type == null) {
            throw new kd.bos.exception.KDException("The collection has no row type.");
        }
        DynamicObject row = type.createInstance();
        add(row);
        return row;
    }
}
