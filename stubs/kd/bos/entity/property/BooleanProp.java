/*
 * Stand-in for the platform's check box (stored as '1'/'0') property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp(String name, String alias, String displayName) {
        super(name, alias, displayName);
    }

    @Override
    public String getTypeName() {
        return "bool";
    }

    @Override
    public DynamicProperty copyAs(String newName, String newAlias) {
        return new BooleanProp(newName, newAlias, getDisplayName().getLocaleValue());
    }
}
