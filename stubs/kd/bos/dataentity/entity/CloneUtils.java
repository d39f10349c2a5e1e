/*
 * Stand-in for the platform's object cloning: a deep copy of a dynamic object and its entry rows
 * (references are shared). With clearPrimaryKeyValue the copy and its rows get id 0 and count as
 * new, so a save inserts them.
 */
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // Every property of the stand-in is stored in the database, so onlyDbProperty changes nothing.
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject dataEntity) {
        if (dataEntity == null) {
            return null;
        }
        return dataEntity.copy(clearPrimaryKeyValue);
    }
}
