/*
 * Stand-in for the platform's whole-number (long) property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp(String name, String alias, String displayName) {
        super(name, alias, displayName);
    }

    @Override
    public String getTypeName() {
        return "long";
    }

    @Override
    public DynamicProperty copyAs(String newName, String newAlias) {
        return new LongProp(newName, newAlias, getDisplayName().getLocaleValue());
    }
}
