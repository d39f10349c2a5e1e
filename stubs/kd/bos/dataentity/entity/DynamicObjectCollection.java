/*
 * Stand-in for the platform's collection of dynamic objects: entry rows of an object, or the rows
 * of a query result.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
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
