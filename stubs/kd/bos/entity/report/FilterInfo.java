/*
 * Stand-in for the platform's report filter: the values of the report's filter fields by key, and the
 * common filters per entity, as the host fills them from the report's filter panel.
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, QFilter> commFilters = new HashMap<>();

    public void addFilterItem(String key, Object value) {
        values.put(key, value);
    }

    public void addCommFilter(String entityName, QFilter filter) {
        commFilters.put(entityName, filter);
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.get(key);
    }

    public QFilter getCommFilter(String entityName) {
        return commFilters.get(entityName);
    }
}
