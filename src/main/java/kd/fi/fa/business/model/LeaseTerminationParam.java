/*
 * Holds one lease termination request as fixed values set once in the constructor; the contract
 * and change mode ids use 0 for an empty field.
 */
package kd.fi.fa.business.model;

import java.util.Date;

/**
 * 租赁合同终止参数：一行终止请求
 */
public class LeaseTerminationParam {
    /** 租赁合同id，0 表示未填 */
    private long contractId;
    /** 租赁终止日 */
    private Date terminationDate;
    /** 减少方式id，0 表示未填 */
    private long changeModeId;
    /** 续租结束日 */
    private Date renewalEndDate;

    /**
     * Stores the arguments without checks; the Date objects are kept by reference, not copied.
     */
    public LeaseTerminationParam(long contractId, Date terminationDate, long changeModeId, Date renewalEndDate) {
        this.contractId = contractId;
        this.terminationDate = terminationDate;
        this.changeModeId = changeModeId;
        this.renewalEndDate = renewalEndDate;
    }

    public long getContractId() {
        return contractId;
    }

    public Date getTerminationDate() {
        return terminationDate;
    }

    public long getChangeModeId() {
        return changeModeId;
    }

    public Date getRenewalEndDate() {
        return renewalEndDate;
    }
}
