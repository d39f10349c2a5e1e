/*
 * Writes the three depreciation task log tables with plain SQL on the fa route. A run inserts the
 * main row with insertDisDepreLog and gets its id. Batches then insert their entry rows with that
 * id, and updateDisDepreLog4SubTask records each result. Finally updateDisDepreLog4BillHead closes
 * the main row.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.po.FaDisDepreLogEntryInsertPo;
import kd.fi.fa.business.po.FaDisDepreLogEntryUpdatePo;
import kd.fi.fa.business.po.FaDisDepreLogPo;
import kd.fi.fa.business.po.FaDisDepreLogPo4Repair;

/**
 * 折旧任务日志：主日志 t_fa_dis_depre_log（一次折旧一行），子任务日志 t_fa_dis_depre_log_entry
 * （每个批次一行，按主日志 id 与批次号定位），修复日志 t_fa_dis_depre_log_repair（主日志未能生成时）。
 * requiresNew 为 true 时在独立的新事务中写入并提交，否则加入当前线程的事务（没有事务时直接提交）。
 * 子任务的写入只涉及分录行，不更新主日志行，以免与持有主日志行锁的主事务互相等待。
 */
public class FaDisDepreLogUtils {
    private static final Log logger = LogFactory.getLog(FaDisDepreLogUtils.class);

    private static final DBRoute route = DBRoute.of("fa");

    /** 主日志刚生成、任务执行中 */
    private static final String STATUS_DOING = "DOING";
    /** 消息队列批次已发送、尚未执行 */
    private static final String STATUS_INIT = "INIT";

    /**
     * 新增主日志，状态为执行中，返回主日志 id。
     */
    public static Long insertDisDepreLog(FaDisDepreLogPo po, boolean requiresNew) {
        // The id is generated before the insert, so it can be returned whether or not the row is
        // in a new transaction.
        long id = DB.genLongId("t_fa_dis_depre_log");
        String sql = "INSERT INTO t_fa_dis_depre_log (fid, forgid, fdepreuseid, fperiodid, fassetbookid, fallcount, fismanual, fcreatorid, fentityname, fisdepre, fstatus, fneedredepre, fcreatetime) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // A new main row always starts in DOING with the redo flag false and a creation time; the
        // end time is set only by updateDisDepreLog4BillHead.
        Object[] params = new Object[]{id, po.getOrgId(), po.getDepreUseId(), po.getPeriodId(), po.getAssetBookId(), po.getAllCount(),
                Boolean.TRUE.equals(po.getIsManual()), po.getUserId(), po.getFromEntityName(), po.isDepre(), STATUS_DOING, false, new Date()};
        execute(sql, params, requiresNew);
        return id;
    }

    /**
     * 更新主日志的状态、结果信息与是否需要重新折旧；id 为 0（未生成主日志）时不写。
     */
    public static void updateDisDepreLog4BillHead(Long disLogId, DepreStatusEnum2 status, String msg, boolean needReDepre, boolean requiresNew) {
        if (disLogId == null || disLogId == 0L) {
            logger.info("FaDisDepreLogUtils: no main log to update, status " + status);
            return;
        }
        String sql = "UPDATE t_fa_dis_depre_log SET fstatus = ?, fresult = ?, fneedredepre = ?, fendtime = ? WHERE fid = ?";
        // status must not be null, because its name() is stored.
        execute(sql, new Object[]{status.name(), msg, needReDepre, new Date(), disLogId}, requiresNew);
    }

    /**
     * 记录主日志的任务总量（卡片数）。
     */
    public static void updateDisLogAllCount(Long disLogId, int allCount) {
        // Always joins the caller's transaction; there is no requiresNew option here.
        String sql = "UPDATE t_fa_dis_depre_log SET fallcount = ? WHERE fid = ?";
        execute(sql, new Object[]{allCount, disLogId}, false);
    }

    /**
     * 主日志未能生成时写修复日志，在独立的新事务中提交。
     */
    public static void insertDisDepreLog4Repair(FaDisDepreLogPo4Repair po) {
        long id = DB.genLongId("t_fa_dis_depre_log_repair");
        String sql = "INSERT INTO t_fa_dis_depre_log_repair (fid, forgid, fdepreuseid, fperiodid, fassetbookid, fcreatorid, fentityname, fstatus, fresult, fcreatetime) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Object[] params = new Object[]{id, po.getOrgId(), po.getDepreUseId(), po.getPeriodId(), po.getAssetBookId(), po.getUserId(),
                po.getFromEntityName(), po.getStatus() == null ? "" : po.getStatus().name(), po.getResult(), new Date()};
        execute(sql, params, true);
    }

    /**
     * 线程池批次开始执行时新增子任务日志，状态为执行中，在当前事务中写入。
     */
    public static void insertDoingDisDepreLogEntry(FaDisDepreLogEntryInsertPo po) {
        insertEntry(po, STATUS_DOING);
    }

    /**
     * 消息队列批次发送后新增子任务日志，状态为初始，记录批次的卡片 id 文本，在当前事务中写入。
     */
    public static void insertInitDisDepreLogEntry(FaDisDepreLogEntryInsertPo po) {
        insertEntry(po, STATUS_INIT);
    }

    /**
     * 写子任务结果（状态、卡片数、错误信息）。批次的分录行不存在时（如随批次事务一起回滚）新增一行。
     */
    public static void updateDisDepreLog4SubTask(FaDisDepreLogEntryUpdatePo po, boolean requiresNew) {
        // With requiresNew the result commits even if the caller's transaction later rolls back.
        if (requiresNew) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    updateEntry(po);
                    tx.commit();
                } catch (Throwable e) {
                    // Marking rollback before rethrowing makes the handle roll back on close
                    // instead of committing partial work.
                    tx.markRollback();
                    throw e;
                }
            }
        } else {
            updateEntry(po);
        }
    }

    private static void updateEntry(FaDisDepreLogEntryUpdatePo po) {
        // A null count is stored as 0.
        Integer count = po.getCount() == null ? 0 : po.getCount();
        String sql = "UPDATE t_fa_dis_depre_log_entry SET fstatus = ?, fcount = ?, ferrorlog = ?, fendtime = ? WHERE fid = ? AND fbatchno = ?";
        int rows = DB.update(route, sql, new Object[]{po.getStatus().name(), count, po.getErrorLog(), new Date(), po.getDisLogId(), po.getDisBatchNo()});
        // No row matched the log id and batch number, so the result is inserted as a new entry.
        if (rows == 0) {
            String insertSql = "INSERT INTO t_fa_dis_depre_log_entry (fentryid, fid, fseq, fbatchno, fstatus, fcount, ferrorlog, fbegintime, fendtime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            Date now = new Date();
            // The batch number fills both fseq and fbatchno, and begin and end time get the same
            // moment because the batch's own start was not recorded.
            DB.update(route, insertSql, new Object[]{DB.genLongId("t_fa_dis_depre_log_entry"), po.getDisLogId(), po.getDisBatchNo(), po.getDisBatchNo(),
                    po.getStatus().name(), count, po.getErrorLog(), now, now});
        }
    }

    private static void insertEntry(FaDisDepreLogEntryInsertPo po, String status) {
        // fids is filled only when the caller set the id text; the status comes from the public
        // wrapper, DOING or INIT.
        String sql = "INSERT INTO t_fa_dis_depre_log_entry (fentryid, fid, fseq, fbatchno, fstatus, fids, fbegintime) VALUES (?, ?, ?, ?, ?, ?, ?)";
        DB.update(route, sql, new Object[]{DB.genLongId("t_fa_dis_depre_log_entry"), po.getDisLogId(), po.getDisBatchNo(), po.getDisBatchNo(),
                status, po.getIds(), new Date()});
    }

    /**
     * Shared write path for single statements: either run in a new transaction that is committed
     * or rolled back here, or run in the caller's transaction.
     */
    private static void execute(String sql, Object[] params, boolean requiresNew) {
        if (requiresNew) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    DB.update(route, sql, params);
                    tx.commit();
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } else {
            DB.update(route, sql, params);
        }
    }
}
