/*
 * Stand-in for the platform's business data helper: loads full DynamicObjects of an entity (every
 * stored field; references read on first use; entries read on first use) through the stand-in ORM
 * (kd.bos.orm.ORM). The select list is checked against the metadata. The ...FromCache variants read
 * the database like the others: the stand-in keeps no cache.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
                                       String orderBy) {
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), selectProperties, filters, orderBy, -1)
                .toArray(new DynamicObject[0]);
    }

    /** The object of that id; when there is none, an empty object holding only the id. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> objects = ORM.load(type, selectProperties, new QFilter("id", "=", pk).toArray(), null, 1);
        if (!objects.isEmpty()) {
            return objects.get(0);
        }
        DynamicObject empty = type.createInstance();
        empty.set("id", pk);
        return empty;
    }

    /** The first object matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = ORM.load(EntityMetadataCache.getDataEntityType(entityName), selectProperties,
                filters, null, -1);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters) {
        return byPk(ORM.load(EntityMetadataCache.getDataEntityType(entityName), selectProperties, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(ORM.loadByPks(EntityMetadataCache.getDataEntityType(entityName), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(ORM.loadByPks(mainType(type), pks));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    private static MainEntityType mainType(DynamicObjectType type) {
        return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }
}
