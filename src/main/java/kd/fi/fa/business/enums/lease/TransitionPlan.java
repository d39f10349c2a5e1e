package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同过渡方案
 */
public enum TransitionPlan {
    /** 追溯调整 */
    A,
    /** 简化处理：使用权资产等于租赁负债 */
    B,
    /** 简化处理：使用权资产按追溯计算 */
    C
}
