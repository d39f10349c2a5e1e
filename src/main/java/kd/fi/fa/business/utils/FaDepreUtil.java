/*
 * Reads depreciation data from the fa database route. One group checks t_fa_billvoucher for
 * vouchers of bills or depreciation summaries. Another reads financial cards from t_fa_card_fin,
 * and both card queries first look up the book's current period through currentPeriodId to decide
 * whether the period is past or current. getDimFieldMap reads only entity metadata.
 */
package kd.fi.fa.business.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

/**
 * 折旧公共方法。单据生成的凭证记在 t_fa_billvoucher（单据 id、单据实体、凭证 id）。
 */
public class FaDepreUtil {
    private static final DBRoute route = DBRoute.of("fa");

    /**
     * 给定单据中是否有已生成凭证的。
     */
    public static boolean hashVouncherV2(Collection<Object> billIds, String entityName) {
        // True when at least one of the ids has a voucher row for the entity; an empty or null
        // collection gives false.
        return !getIds4HaveVouncher(billIds, entityName).isEmpty();
    }

    /**
     * 给定单据中已生成凭证的单据 id。
     */
    public static Set<Long> getIds4HaveVouncher(Collection<?> billIds, String entityName) {
        Set<Long> ids = new HashSet<>();
        // Returns an empty set without querying when there are no ids.
        if (billIds == null || billIds.isEmpty()) {
            return ids;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fbillid FROM t_fa_billvoucher WHERE fentity = ?", entityName);
        // Each id is converted through its text, so Long, Integer and numeric String ids all work;
        // text that is not a whole number throws NumberFormatException.
        sql.appendIn(" AND fbillid", billIds.stream().map(id -> Long.valueOf(id.toString())).toArray());
        // try-with-resources closes the DataSet even when reading fails.
        try (DataSet ds = DB.queryDataSet("FaDepreUtil.getIds4HaveVouncher", route, sql)) {
            for (Row row : ds) {
                ids.add(row.getLong("fbillid"));
            }
        }
        return ids;
    }

    /**
     * 组织、折旧用途在该期间（includeLater 时含后续期间）的折旧汇总是否已生成凭证。
     */
    public static boolean hasVoucher(Long orgId, Long depreUseId, Long periodId, boolean includeLater) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT s.fid FROM t_fa_depre_sum s INNER JOIN t_fa_billvoucher v ON v.fbillid = s.fid AND v.fentity = ?",
                "fa_depre_sum");
        sql.append(" WHERE s.forgid = ?", orgId).append(" AND s.fdepreuseid = ?", depreUseId);
        // includeLater widens the match to the given period id and every larger id, so a voucher
        // on any later summary also counts.
        sql.append(includeLater ? " AND s.fperiodid >= ?" : " AND s.fperiodid = ?", periodId);
        try (DataSet ds = DB.queryDataSet("FaDepreUtil.hasVoucher", route, sql)) {
            // Any joined row means a voucher exists; no rows are read.
            return ds.hasNext();
        }
    }

    /**
     * 折旧拆分明细的维度字段：字段名 -> 表字段（明细上引用基础资料的字段，汇总单除外）。
     */
    public static Map<String, String> getDimFieldMap() {
        // LinkedHashMap keeps the metadata's property order, so callers see fields in entity
        // definition order.
        Map<String, String> dimFields = new LinkedHashMap<>(8);
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType("fa_depresplitdetail").getProperties()) {
            if (property instanceof BasedataProp && !"depresum".equals(property.getName())) {
                dimFields.put(property.getName(), property.getAlias());
            }
        }
        return dimFields;
    }

    /**
     * 已过去期间（早于账簿当前期间）的卡片折旧数据：卡片编码 -> 该期间生效的卡片值。当前及以后期间返回空。
     *
     * @param numberSet 卡片编码，为空时取全部
     */
    public static Map<String, Map<String, Object>> depreHisCardHandle(Long orgId, Long depreUseId, long periodId,
            Set<String> numberSet) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        // Example: with a current period of 100, a request for 100 or 101 returns empty and only
        // 99 or lower queries cards.
        if (periodId >= currentPeriodId(orgId, depreUseId)) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fnumber number, foriginalval originalval, fmonthdepre monthdepre, faccumdepre accumdepre,"
                + " fnetworth networth, fdecval decval, fnetamount netamount, faddupyeardepre addupyeardepre,"
                + " fpreusingamount preusingamount, fdepredamount depredamount, fpreresidualval preresidualval,"
                + " faddidepreamount addidepreamount FROM t_fa_card_fin WHERE forg = ?", orgId);
        // Picks the card version valid in that period: its start period is at or before it and its
        // end period is after it.
        sql.append(" AND fdepreuseid = ?", depreUseId).append(" AND fbizperiodid <= ?", periodId)
                .append(" AND fendperiodid > ?", periodId);
        if (numberSet != null && !numberSet.isEmpty()) {
            sql.appendIn(" AND fnumber", numberSet.toArray());
        }
        try (DataSet ds = DB.queryDataSet("FaDepreUtil.depreHisCardHandle", route, sql)) {
            // Keys are the aliases from the SELECT list, such as originalval and netamount.
            String[] fields = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                Map<String, Object> values = new HashMap<>(fields.length);
                for (String field : fields) {
                    values.put(field, row.get(field));
                }
                // If two valid rows share a card number, the later one replaces the earlier.
                result.put(row.getString("number"), values);
            }
        }
        return result;
    }

    /**
     * 需预测折旧的财务卡片：期间不早于账簿当前期间时，取当前期间生效、需计提的卡片；已过去的期间返回空。
     *
     * @param numberSet 卡片编码，为空时取全部
     */
    public static Set<Long> queryForDeprePredictFinId(Long orgId, Long depreUseId, long periodId, Set<String> numberSet) {
        Set<Long> ids = new HashSet<>(16);
        long curPeriodId = currentPeriodId(orgId, depreUseId);
        // Past periods return empty before any card query.
        if (periodId < curPeriodId) {
            return ids;
        }
        SqlBuilder sql = new SqlBuilder();
        // The filter uses the current period, not the requested one, so any current or later
        // period returns the same card set.
        sql.append("SELECT fid FROM t_fa_card_fin WHERE forg = ?", orgId).append(" AND fdepreuseid = ?", depreUseId)
                .append(" AND fbizperiodid <= ?", curPeriodId).append(" AND fendperiodid > ?", curPeriodId)
                .append(" AND fisneeddepre = ?", true).append(" AND fclearperiodid = ?", 0L);
        if (numberSet != null && !numberSet.isEmpty()) {
            sql.appendIn(" AND fnumber", numberSet.toArray());
        }
        try (DataSet ds = DB.queryDataSet("FaDepreUtil.queryForDeprePredictFinId", route, sql)) {
            for (Row row : ds) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }

    /** 组织、折旧用途的账簿当前期间 */
    private static long currentPeriodId(Long orgId, Long depreUseId) {
        String sql = "SELECT fcurperiodid FROM t_fa_assetbook WHERE forgid = ? AND fdepreuseid = ?";
        try (DataSet ds = DB.queryDataSet("FaDepreUtil.currentPeriodId", route, sql, new Object[]{orgId, depreUseId})) {
            // Only the first row is used if several books match.
            for (Row row : ds) {
                return row.getLong("fcurperiodid");
            }
        }
        // With no book row the result is 0, so depreHisCardHandle returns empty for any
        // non-negative period and queryForDeprePredictFinId queries against period 0.
        return 0L;
    }
}
