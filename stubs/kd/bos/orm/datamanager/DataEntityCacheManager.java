/*
 * Stand-in for the platform's entity cache manager. The stand-in ORM keeps no cache (every load
 * reads the database), so removing the cached entities of a table has nothing to drop.
 */
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    private final String name;

    public DataEntityCacheManager(String name) {
        this.name = name;
    }

    /** Drops the cached entities of the table: a no-op, as nothing is cached. */
    public void removeByDt() {
        // Nothing is cached for this.name, so there is nothing to remove.
    }
}
