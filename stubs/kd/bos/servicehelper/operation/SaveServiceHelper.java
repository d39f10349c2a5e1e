/*
 * Stand-in for the platform's save helper: writes DynamicObjects through the stand-in ORM
 * (kd.bos.orm.ORM): objects with id 0 get a new id (DB.genLongId) and are inserted, stored ones are
 * updated; entries that were read or set are deleted and inserted again. Runs in the thread's TX.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return ORM.save(dataEntities);
    }
}
