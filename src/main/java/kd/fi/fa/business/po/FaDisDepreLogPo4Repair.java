/*
 * Values for one repair log row, written by FaDisDepreLogUtils.insertDisDepreLog4Repair in its own
 * new transaction. Everything except the result is fixed at construction. The row id and creation
 * time are not held here; they are generated at insert time.
 */
package kd.fi.fa.business.po;

import kd.fi.fa.business.depretask.DepreStatusEnum2;

/**
 * 修复日志（t_fa_dis_depre_log_repair 的一行）：主日志未能生成时，记录失败的账簿、期间、发起人与错误信息。
 */
public class FaDisDepreLogPo4Repair {
    private final Long orgId;
    private final Long depreUseId;
    private final Long periodId;
    private final Long assetBookId;
    private final Long userId;
    private final String fromEntityName;
    /**
     * May be null; the insert then stores an empty string instead of a status name.
     */
    private final DepreStatusEnum2 status;
    /**
     * Set after construction and stored in fresult as given; null if never set.
     */
    private String result;

    public FaDisDepreLogPo4Repair(Long orgId, Long depreUseId, Long periodId, Long assetBookId, Long userId,
                                  String fromEntityName, DepreStatusEnum2 status) {
        this.orgId = orgId;
        this.depreUseId = depreUseId;
        this.periodId = periodId;
        this.assetBookId = assetBookId;
        this.userId = userId;
        this.fromEntityName = fromEntityName;
        this.status = status;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getDepreUseId() {
        return depreUseId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getAssetBookId() {
        return assetBookId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getFromEntityName() {
        return fromEntityName;
    }

    public DepreStatusEnum2 getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
