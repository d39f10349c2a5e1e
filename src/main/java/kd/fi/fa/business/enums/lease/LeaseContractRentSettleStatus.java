package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同计息状态
 */
public enum LeaseContractRentSettleStatus {
    /** 未计息 */
    A,
    /** 已计息 */
    B,
    /** 无需计息 */
    C
}
