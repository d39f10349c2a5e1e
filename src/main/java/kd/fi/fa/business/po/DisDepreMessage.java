/*
 * Carries one batch of a split depreciation run: the book, the main log id and the batch number,
 * which are fixed at construction. The shared cache is attached afterwards through setCache, so
 * every message of one run can point to the same DisDepreMsgCache.
 */
package kd.fi.fa.business.po;

/**
 * 分批折旧的一条消息：账簿、主日志 id 与批次号（与子任务日志分录的批次号一致），
 * 批次的卡片 id 记在该分录上；cache 为本次折旧所有消息共用的数据。
 */
public class DisDepreMessage {
    private final Long assetBookId;
    private final Long disLogId;
    private final int disBatchNo;
    /**
     * Null until setCache is called; not part of toString.
     */
    private DisDepreMsgCache cache;

    public DisDepreMessage(Long assetBookId, Long disLogId, int disBatchNo) {
        this.assetBookId = assetBookId;
        this.disLogId = disLogId;
        this.disBatchNo = disBatchNo;
    }

    public Long getAssetBookId() {
        return assetBookId;
    }

    public Long getDisLogId() {
        return disLogId;
    }

    public int getDisBatchNo() {
        return disBatchNo;
    }

    public DisDepreMsgCache getCache() {
        return cache;
    }

    public void setCache(DisDepreMsgCache cache) {
        this.cache = cache;
    }

    @Override
    public String toString() {
        // Prints only the three identifying values, for example DisDepreMessage[book=1,
        // disLogId=2, batchNo=3].
        return String.format("DisDepreMessage[book=%s, disLogId=%s, batchNo=%s]", assetBookId, disLogId, disBatchNo);
    }
}
