/*
 * Stand-in for the platform's entry (child rows) property: its rows live in their own table with
 * the parent's id and a sequence number.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, String displayName, DynamicObjectType itemType) {
        super(name, itemType.getAlias(), displayName);
        this.itemType = itemType;
    }

    /** The type of the entry rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public String getTypeName() {
        return "entry";
    }

    @Override
    public DynamicProperty copyAs(String newName, String newAlias) {
        return new EntryProp(newName, getDisplayName().getLocaleValue(), itemType);
    }
}
