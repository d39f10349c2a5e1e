package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同业务状态
 */
public enum LeaseContractBizStatus {
    /** 正常 */
    A,
    /** 变更中 */
    B,
    /** 已终止 */
    C
}
