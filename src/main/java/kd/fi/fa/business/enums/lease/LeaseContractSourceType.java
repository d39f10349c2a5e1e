package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同来源类型
 */
public enum LeaseContractSourceType {
    /** 新增合同 */
    A,
    /** 初始化合同 */
    B
}
