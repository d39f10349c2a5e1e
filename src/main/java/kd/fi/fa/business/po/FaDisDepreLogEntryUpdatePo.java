/*
 * Holds the result of one batch, used by FaDisDepreLogUtils.updateDisDepreLog4SubTask to update,
 * or if missing to insert, the matching sub-task row.
 */
package kd.fi.fa.business.po;

import kd.fi.fa.business.depretask.DepreStatusEnum2;

/**
 * 子任务日志的结果：主日志 id 与批次号定位分录，写入状态、处理卡片数与错误信息。
 */
public class FaDisDepreLogEntryUpdatePo {
    private final Long disLogId;
    private final int disBatchNo;
    /**
     * Must not be null: updateEntry calls name() on it.
     */
    private final DepreStatusEnum2 status;
    /**
     * A null count is written as 0.
     */
    private final Integer count;
    /**
     * Optional; set after construction and written to ferrorlog, null if never set.
     */
    private String errorLog;

    public FaDisDepreLogEntryUpdatePo(Long disLogId, int disBatchNo, DepreStatusEnum2 status, Integer count) {
        this.disLogId = disLogId;
        this.disBatchNo = disBatchNo;
        this.status = status;
        this.count = count;
    }

    public Long getDisLogId() {
        return disLogId;
    }

    public int getDisBatchNo() {
        return disBatchNo;
    }

    public DepreStatusEnum2 getStatus() {
        return status;
    }

    public Integer getCount() {
        return count;
    }

    public String getErrorLog() {
        return errorLog;
    }

    public void setErrorLog(String errorLog) {
        this.errorLog = errorLog;
    }
}
