/*
 * Immutable values for one operation log insert done by FaOperationLogUtils.insertOperationLog.
 * The row id, creator and creation time are not carried here: the insert generates the id, takes
 * the user from the current context and stamps the time.
 */
package kd.fi.fa.business.po;

import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

/**
 * 资产操作日志（t_fa_operation_log 的一行）的新增数据：组织、折旧用途、账簿、当前期间、
 * 涉及卡片数、发起实体、调用参数文本与操作类型。
 */
public class FaOperationLogInsertPo {
    private final Long orgId;
    private final Long depreUseId;
    private final Long assetBookId;
    private final Long periodId;
    /**
     * Nullable; the insert writes null as 0.
     */
    private final Integer count;
    private final String fromEntityName;
    /**
     * Stored unchanged in fparams.
     */
    private final String params;
    /**
     * Nullable; the insert writes its name(), or an empty string when it is null.
     */
    private final FaOperationOpTypeEnum opType;

    public FaOperationLogInsertPo(Long orgId, Long depreUseId, Long assetBookId, Long periodId, Integer count,
                                  String fromEntityName, String params, FaOperationOpTypeEnum opType) {
        this.orgId = orgId;
        this.depreUseId = depreUseId;
        this.assetBookId = assetBookId;
        this.periodId = periodId;
        this.count = count;
        this.fromEntityName = fromEntityName;
        this.params = params;
        this.opType = opType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getDepreUseId() {
        return depreUseId;
    }

    public Long getAssetBookId() {
        return assetBookId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Integer getCount() {
        return count;
    }

    public String getFromEntityName() {
        return fromEntityName;
    }

    public String getParams() {
        return params;
    }

    public FaOperationOpTypeEnum getOpType() {
        return opType;
    }
}
