/*
 * Immutable values for inserting one main log row through FaDisDepreLogUtils.insertDisDepreLog.
 * The log id is not held here; it is generated at insert time and returned, and status, redo flag
 * and times are set by that method.
 */
package kd.fi.fa.business.po;

/**
 * 折旧任务主日志（t_fa_dis_depre_log 的一行）：账簿、组织、折旧用途、期间，任务卡片总量，
 * 是否手工发起、发起人、发起实体，以及是否为计提折旧（false 为只计算不写库的判断或预测）。
 */
public class FaDisDepreLogPo {
    private final Long orgId;
    private final Long depreUseId;
    private final Long periodId;
    private final Long assetBookId;
    /**
     * Written at insert time; FaDisDepreLogUtils.updateDisLogAllCount can later replace the stored
     * value without touching this object.
     */
    private final int allCount;
    /**
     * Nullable; insertDisDepreLog stores only Boolean.TRUE as true, so null counts as false.
     */
    private final Boolean isManual;
    private final Long userId;
    private final String fromEntityName;
    /**
     * Written to fisdepre as given.
     */
    private final boolean isDepre;

    public FaDisDepreLogPo(Long orgId, Long depreUseId, Long periodId, Long assetBookId, int allCount, Boolean isManual,
                           Long userId, String fromEntityName, boolean isDepre) {
        this.orgId = orgId;
        this.depreUseId = depreUseId;
        this.periodId = periodId;
        this.assetBookId = assetBookId;
        this.allCount = allCount;
        this.isManual = isManual;
        this.userId = userId;
        this.fromEntityName = fromEntityName;
        this.isDepre = isDepre;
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

    public int getAllCount() {
        return allCount;
    }

    public Boolean getIsManual() {
        return isManual;
    }

    public Long getUserId() {
        return userId;
    }

    public String getFromEntityName() {
        return fromEntityName;
    }

    public boolean isDepre() {
        return isDepre;
    }
}
