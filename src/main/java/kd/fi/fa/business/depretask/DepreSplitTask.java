/*
 * Coordinates one summary-and-split run for an org, depreciation use and period. The constructor
 * resolves the split scheme fields, then loads or creates the summary bill and marks it in
 * progress. Batches then call execute with sets of real card ids; each call writes split-detail
 * rows from the financial cards' period depreciation. close optionally rebuilds the summary
 * entries and then marks the bill successful. execute is synchronized on the task, so batches
 * sharing one instance write one at a time. close should follow all batches, because the rebuild
 * reads whatever details exist at that moment.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 折旧汇总拆分任务：一个组织、折旧用途、期间的折旧汇总单，及各批实物卡片本期折旧的拆分明细。
 * 各批在自己的线程与事务中调用 execute；close 按拆分方案重建汇总分录与总额，并把汇总单置为成功。
 */
public class DepreSplitTask {
    private static final DBRoute route = DBRoute.of("fa");

    /** 本期的折旧汇总单（已保存） */
    public final DynamicObject depreSum;
    private final long orgId;
    private final long depreUseId;
    private final long periodId;
    private final boolean saveDetail;
    private final boolean sumOnClose;
    private final SplitMode splitMode;
    private final List<String> schemaFields;
    /**
     * The creation time stamped on every detail row. It defaults to construction time unless
     * setBeginDate is called before execute.
     */
    private Date beginDate = new Date();

    /**
     * @param saveDetail 是否写拆分明细
     * @param sumOnClose close 时是否重建汇总分录
     * @param splitMode DETAILADDREVERSE：按明细拆分，先冲回这些卡片本期已有的明细
     */
    public DepreSplitTask(long orgId, long depreUseId, long periodId, boolean saveDetail, boolean sumOnClose,
            SplitMode splitMode) {
        this.orgId = orgId;
        this.depreUseId = depreUseId;
        this.periodId = periodId;
        this.saveDetail = saveDetail;
        this.sumOnClose = sumOnClose;
        this.splitMode = splitMode;
        // The scheme is parsed before the bill is loaded, so an unknown dimension fails before any
        // bill is touched or created.
        this.schemaFields = DepreSplitDetailUtils.parsedepreScheme(DepreSplitDetailUtils.priproGet(orgId, depreUseId));
        this.depreSum = loadOrCreateSum();
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * 未启用同期间多凭证时，本期或后续期间的汇总已生成凭证则失败；否则本期没有凭证的汇总单置为计提中，没有时新建
     */
    private DynamicObject loadOrCreateSum() {
        // The voucher check runs first. The multi-voucher parameter counts as false when unset.
        if (!SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false)
                && FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, true)) {
            throw new KDBizException(ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "DepreSplitSum_0", "fi-fa-business"));
        }
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", "=", periodId)};
        // Each existing bill for this period is checked by id, and the first one without a voucher
        // is reused. If every bill has a voucher, or none exists, a new bill is created below.
        for (DynamicObject row : QueryServiceHelper.query("fa_depre_sum", "id", filters)) {
            List<Object> ids = new ArrayList<>(1);
            ids.add(row.get("id"));
            if (!FaDepreUtil.hashVouncherV2(ids, "fa_depre_sum")) {
                DynamicObject sum = BusinessDataServiceHelper.loadSingle(row.get("id"), "fa_depre_sum");
                DepreSplitSumUtils.updateDepreStatus(sum, DepreStatusEnum.DOING.getValue());
                return sum;
            }
        }
        DynamicObject sum = (DynamicObject) EntityMetadataCache.getDataEntityType("fa_depre_sum").createInstance();
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        DynamicObject book = BusinessDataServiceHelper.loadSingle("fa_assetbook", "id",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
        // The bill number is the current time to the second.
        sum.set("billno", new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));
        sum.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
        sum.set("assetbook", book);
        sum.set("depreuse", BusinessDataServiceHelper.loadSingle(depreUseId, "fa_depreuse"));
        sum.set("period", period);
        // The business date is the period's end date.
        sum.set("bizdate", period.getDate("enddate"));
        sum.set("totaldepreamount", BigDecimal.ZERO);
        sum.set("version", 1);
        sum.set("deprestatus", DepreStatusEnum.DOING.getValue());
        // New bills are saved already in audited status.
        sum.set("billstatus", BillStatus.C.name());
        sum.set("createtime", new Date());
        sum.set("creator", ContextUtil.getUserId());
        SaveServiceHelper.save(new DynamicObject[]{sum});
        return sum;
    }

    /**
     * 写一批实物卡片本期折旧的拆分明细：先删去这些卡片本期已有的明细，再按本期计提后的财务卡片写入
     */
    public synchronized void execute(Set<Long> realIds) {
        // Nothing is written when details are turned off or the batch is null or empty.
        if (!saveDetail || realIds == null || realIds.isEmpty()) {
            return;
        }
        // In reverse mode, the existing details for just these cards are deleted first, so
        // rerunning a batch replaces its rows instead of duplicating them. Other modes only
        // insert.
        if (splitMode == SplitMode.DETAILADDREVERSE) {
            SqlBuilder delete = new SqlBuilder();
            delete.append("DELETE FROM t_fa_depresplitdetail WHERE forgid = ?", orgId)
                    .append(" AND fdepreuseid = ?", depreUseId).append(" AND fperiodid = ?", periodId)
                    .appendIn(" AND frealcardid", realIds.toArray());
            DB.execute(route, delete.getSQL(), delete.getParams());
        }
        SqlBuilder query = new SqlBuilder();
        // Only financial cards in this period with a nonzero period depreciation produce rows.
        query.append("SELECT fid, frealcardid, fassetcatid, fmonthdepre FROM t_fa_card_fin WHERE forg = ?", orgId)
                .append(" AND fdepreuseid = ?", depreUseId).append(" AND fbizperiodid = ?", periodId)
                .append(" AND fmonthdepre <> ?", 0).appendIn(" AND frealcardid", realIds.toArray());
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("DepreSplitTask.execute", route, query)) {
            for (Row row : ds) {
                // Each row gets a new id and links the summary bill, real card, financial card,
                // asset category and amount, in the column order of the insert below.
                rows.add(new Object[]{DB.genLongId("t_fa_depresplitdetail"), orgId, depreUseId, periodId,
                        depreSum.getLong("id"), row.getLong("frealcardid"), row.getLong("fid"),
                        row.getLong("fassetcatid"), row.getBigDecimal("fmonthdepre"), beginDate});
            }
        }
        // The batch insert is skipped when no card in the batch had depreciation.
        if (!rows.isEmpty()) {
            DB.executeBatch(route, "INSERT INTO t_fa_depresplitdetail (fid, forgid, fdepreuseid, fperiodid, fdepresumid,"
                    + " frealcardid, ffincardid, fassetcatid, fdepreamount, fcreatetime) VALUES (?,?,?,?,?,?,?,?,?,?)", rows);
        }
    }

    /**
     * 按拆分方案重建汇总分录与总额，汇总单置为成功
     */
    public void close() {
        // Without sumOnClose, the entries and total stay as they were, but the status still
        // becomes success.
        if (sumOnClose) {
            DepreSplitSumUtils.initSumAssEntry(orgId, depreUseId, periodId, depreSum, schemaFields);
        }
        DepreSplitSumUtils.updateDepreStatus(depreSum, DepreStatusEnum.SUCCESS.getValue());
    }
}
