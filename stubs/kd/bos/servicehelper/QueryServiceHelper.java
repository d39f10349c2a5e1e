/*
 * Stand-in for the platform's query helper: flat queries over the entity metadata, run on H2 by the
 * stand-in ORM (kd.bos.orm.ORM). Results are keyed by select alias (the text after the path or
 * after "as"; else the path itself, dots included); references come back as Long ids and check
 * boxes as Boolean.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return ORM.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return ORM.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBys) {
        return ORM.query(entityName, selectFields, filters, orderBys, -1);
    }

    /** The first matching row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return ORM.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.exists(entityName, filters);
    }
}
