/*
 * Stand-in for the platform's entity property: a name, the column it is stored in (alias) and its
 * display name. The subclasses in kd.bos.entity.property give the value type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public abstract class DynamicProperty {
    private final String name;
    private final String alias;
    private final LocaleString displayName;

    protected DynamicProperty(String name, String alias, String displayName) {
        this.name = name;
        this.alias = alias;
        this.displayName = new LocaleString(displayName == null || displayName.isEmpty() ? name : displayName);
    }

    public String getName() {
        return name;
    }

    /** The column that holds the value. */
    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The metadata type word (long, int, text, decimal, date, bool, ref, entry). */
    public abstract String getTypeName();

    /** The same kind of property under another name and column, used for flat query results. */
    public abstract DynamicProperty copyAs(String newName, String newAlias);

    @Override
    public String toString() {
        return name;
    }
}
