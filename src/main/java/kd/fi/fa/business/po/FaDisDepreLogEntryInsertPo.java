/*
 * Holds the values for inserting one sub-task log row. The main log id and batch number are fixed
 * at construction, and FaDisDepreLogUtils writes the batch number as both the sequence and the
 * batch number.
 */
package kd.fi.fa.business.po;

/**
 * 子任务日志（主日志的一条分录）的新增数据：主日志 id、批次号，以及消息队列批次的卡片 id 文本
 * （实物卡片 id 与财务卡片 id，各自逗号结尾，用 ';' 连接）。
 */
public class FaDisDepreLogEntryInsertPo {
    private final Long disLogId;
    private final int disBatchNo;
    /**
     * Stays null unless set; insertEntry writes it to fids as is.
     */
    private String ids;

    public FaDisDepreLogEntryInsertPo(Long disLogId, int disBatchNo) {
        this.disLogId = disLogId;
        this.disBatchNo = disBatchNo;
    }

    public Long getDisLogId() {
        return disLogId;
    }

    public int getDisBatchNo() {
        return disBatchNo;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }
}
