/*
 * Stand-in for the platform's text property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp(String name, String alias, String displayName) {
        super(name, alias, displayName);
    }

    @Override
    public String getTypeName() {
        return "text";
    }

    @Override
    public DynamicProperty copyAs(String newName, String newAlias) {
        return new TextProp(newName, newAlias, getDisplayName().getLocaleValue());
    }
}
