package kd.fi.fa.business.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 折旧公共方法。单据生成的凭证记在 t_fa_billvoucher（单据 id、单据实体、凭证 id）。
 */
public class FaDepreUtil {
    private static final DBRoute route = DBRoute.of("fa");

    /**
     * 给定单据中是否有已生成凭证的。
     */
    public static boolean hashVouncherV2(Collection<Object> billIds, String entityName) {
        return !getIds4HaveVouncher(billIds, entityName).isEmpty();
    }

    /**
     * 给定单据中已生成凭证的单据 id。
     */
    public static Set<Long> getIds4HaveVouncher(Collection<?> billIds, String entityName) {
        Set<Long> ids = new HashSet<>();
        if (billIds == null || billIds.isEmpty()) {
            return ids;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fbillid FROM t_fa_billvoucher WHERE fentity = ?", entityName);
        sql.appendIn(" AND fbillid", billIds.stream().map(id -> Long.valueOf(id.toString())).toArray());
        try (DataSet ds = DB.queryDataSet("FaDepreUtil.getIds4HaveVouncher", route, sql)) {
            for (Row row : ds) {
                ids.add(row.getLong("fbillid"));
            }
        }
        return ids;
    }
}
