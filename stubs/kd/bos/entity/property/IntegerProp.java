/*
 * Stand-in for the platform's integer property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name, String alias, String displayName) {
        super(name, alias, displayName);
    }

    @Override
    public String getTypeName() {
        return "int";
    }

    @Override
    public DynamicProperty copyAs(String newName, String newAlias) {
        return new IntegerProp(newName, newAlias, getDisplayName().getLocaleValue());
    }
}
