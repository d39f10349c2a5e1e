/*
 * Stand-in for the platform's decimal amount property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name, String alias, String displayName) {
        super(name, alias, displayName);
    }

    @Override
    public String getTypeName() {
        return "decimal";
    }

    @Override
    public DynamicProperty copyAs(String newName, String newAlias) {
        return new DecimalProp(newName, newAlias, getDisplayName().getLocaleValue());
    }
}
