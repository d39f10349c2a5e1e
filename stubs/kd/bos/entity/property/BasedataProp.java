/*
 * Stand-in for the platform's base data (reference) property: stored as the id of a row of the
 * target entity; read as a DynamicObject of that entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String alias, String displayName, String baseEntityId) {
        super(name, alias, displayName);
        this.baseEntityId = baseEntityId;
    }

    /** The target entity name. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public String getTypeName() {
        return "ref";
    }

    @Override
    public DynamicProperty copyAs(String newName, String newAlias) {
        return new BasedataProp(newName, newAlias, getDisplayName().getLocaleValue(), baseEntityId);
    }
}
