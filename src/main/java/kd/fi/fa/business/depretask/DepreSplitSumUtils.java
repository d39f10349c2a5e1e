/*
 * Maintains the depreciation summary bill's status and its aggregated entries. updateDepreStatus
 * writes the status both to the in-memory object and directly to the table. initSumAssEntry reads
 * this period's split details, groups their amounts by the scheme's dimension values, and replaces
 * the stored bill's entries and total. It then copies the total back onto the caller's object.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 折旧汇总单：折旧状态（1 计提中、2 成功、3 失败）与按方案维度汇总的分录
 */
public class DepreSplitSumUtils {
    private static final DBRoute route = DBRoute.of("fa");

    /**
     * 更新汇总单的折旧状态
     */
    public static void updateDepreStatus(DynamicObject depreSum, String status) {
        depreSum.set("deprestatus", status);
        // This SQL update writes only the status column; other changes held on depreSum are not
        // saved by this call.
        DB.update(route, "UPDATE t_fa_depre_sum SET fdeprestatus = ? WHERE fid = ?",
                new Object[]{status, depreSum.getLong("id")});
    }

    /**
     * 按本期已有的拆分明细重建汇总单的分录（每个维度值组合一行）和折旧总额
     */
    public static void initSumAssEntry(long orgId, long depreUseId, long periodId, DynamicObject depreSum,
            List<String> schemaFields) {
        // The select list is depreamount plus each dimension field, for example "depreamount,
        // assetcat".
        StringBuilder select = new StringBuilder("depreamount");
        for (String field : schemaFields) {
            select.append(", ").append(field);
        }
        DynamicObjectCollection details = QueryServiceHelper.query("fa_depresplitdetail", select.toString(),
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                        new QFilter("period", "=", periodId)});
        // TreeMap keeps the entry rows in sorted key order; details with equal keys merge by
        // adding their amounts.
        Map<String, BigDecimal> sums = new TreeMap<>();
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject detail : details) {
            StringBuilder dimension = new StringBuilder();
            for (String field : schemaFields) {
                // The key joins field=value pairs with ";", for example "assetcat=1001" for a
                // single-field scheme.
                dimension.append(dimension.length() == 0 ? "" : ";").append(field).append('=').append(detail.get(field));
            }
            BigDecimal amount = detail.getBigDecimal("depreamount");
            sums.merge(dimension.toString(), amount, BigDecimal::add);
            total = total.add(amount);
        }
        // The bill is reloaded from storage, so its entries are replaced on the stored version and
        // not on the object passed in.
        DynamicObject sum = BusinessDataServiceHelper.loadSingle(depreSum.getLong("id"), "fa_depre_sum");
        DynamicObjectCollection entries = sum.getDynamicObjectCollection("assentry");
        // Clearing first means a rerun for the same period rebuilds the entries instead of adding
        // duplicate rows.
        entries.clear();
        for (Map.Entry<String, BigDecimal> entry : sums.entrySet()) {
            DynamicObject row = entries.addNew();
            row.set("dimension", entry.getKey());
            row.set("depreamount", entry.getValue());
        }
        sum.set("totaldepreamount", total);
        SaveServiceHelper.save(new DynamicObject[]{sum});
        depreSum.set("totaldepreamount", total);
    }
}
