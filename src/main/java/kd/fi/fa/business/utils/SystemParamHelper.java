/*
 * Reads per-organization parameters from t_fa_sysparam with one keyed query and turns them into a
 * boolean or text. When the query finds no value, it returns the caller's default.
 */
package kd.fi.fa.business.utils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 组织的系统参数，存于 t_fa_sysparam（组织、参数名、参数值）。没有该参数时取调用方给的默认值。
 */
public class SystemParamHelper {
    private static final DBRoute route = DBRoute.of("fa");

    /**
     * 布尔参数：值为 1 或 true（不分大小写）为真，其他值为假。
     */
    public static boolean getBooleanParam(String key, Long orgId, boolean defaultValue) {
        String value = queryValue(key, orgId);
        if (value == null) {
            return defaultValue;
        }
        // Whitespace is trimmed before matching. So " TRUE " and "1" are true, while "0", "yes" or
        // an empty value are false.
        return "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim());
    }

    /**
     * 文本参数。
     */
    public static String getStringParam(String key, Long orgId, String defaultValue) {
        String value = queryValue(key, orgId);
        return value == null ? defaultValue : value;
    }

    /** 参数值；组织下没有该参数时为 null */
    private static String queryValue(String key, Long orgId) {
        String sql = "SELECT fvalue FROM t_fa_sysparam WHERE forgid = ? AND fkey = ?";
        try (DataSet ds = DB.queryDataSet("SystemParamHelper.queryValue", route, sql, new Object[]{orgId, key})) {
            // Returns the first row's value. A stored null also comes back as null, so it falls
            // back to the default the same way a missing row does. The try-with-resources closes
            // the DataSet even on this early return.
            for (Row row : ds) {
                return row.getString("fvalue");
            }
        }
        return null;
    }
}
