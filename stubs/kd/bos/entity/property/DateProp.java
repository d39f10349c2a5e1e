/*
 * Stand-in for the platform's date/time property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    public DateProp(String name, String alias, String displayName) {
        super(name, alias, displayName);
    }

    @Override
    public String getTypeName() {
        return "date";
    }

    @Override
    public DynamicProperty copyAs(String newName, String newAlias) {
        return new DateProp(newName, newAlias, getDisplayName().getLocaleValue());
    }
}
