/*
 * Records the start and end of an asset operation in t_fa_operation_log. insertOperationLog
 * returns the new row id, and that id must be passed to updateOperationLog when the operation
 * ends. Both writes go through execute in their own new transaction.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 资产操作日志 t_fa_operation_log：操作开始时新增一行（状态为空表示执行中），结束时写成功或失败及信息。
 * 两者都在独立的新事务中提交，操作本身失败回滚时日志仍然保留。
 */
public class FaOperationLogUtils {
    private static final DBRoute route = DBRoute.of("fa");

    /**
     * 新增操作日志，返回日志 id。
     */
    public static Long insertOperationLog(FaOperationLogInsertPo po) {
        long id = DB.genLongId("t_fa_operation_log");
        String sql = "INSERT INTO t_fa_operation_log (fid, forgid, fdepreuseid, fassetbookid, fperiodid, fcount, fentityname, fparams, foptype, fcreatorid, fcreatetime) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // A null count is stored as 0 and a null operation type as an empty string.
        Object[] params = new Object[]{id, po.getOrgId(), po.getDepreUseId(), po.getAssetBookId(), po.getPeriodId(),
                po.getCount() == null ? 0 : po.getCount(), po.getFromEntityName(), po.getParams(),
                po.getOpType() == null ? "" : po.getOpType().name(), ContextUtil.getUserId(), new Date()};
        execute(sql, params);
        return id;
    }

    /**
     * 写操作结果状态与信息；id 为 0（日志未生成）时不写。
     */
    public static void updateOperationLog(Long logId, FaOperationStatusEnum status, String msg) {
        // A null or zero id means no log row was created, so the update is skipped silently.
        if (logId == null || logId == 0L) {
            return;
        }
        String sql = "UPDATE t_fa_operation_log SET fstatus = ?, fresult = ?, fendtime = ? WHERE fid = ?";
        execute(sql, new Object[]{status.name(), msg, new Date(), logId});
    }

    /**
     * Commits on success. On any error it marks rollback and rethrows, so the caller still sees
     * the failure.
     */
    private static void execute(String sql, Object[] params) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.update(route, sql, params);
                tx.commit();
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
