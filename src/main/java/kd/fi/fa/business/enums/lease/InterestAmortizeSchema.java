package kd.fi.fa.business.enums.lease;

/**
 * 摊销利息分录的策略（系统参数 interest_amortize_schema）
 */
public enum InterestAmortizeSchema {
    /** 按期间摊销 */
    A,
    /** 按付款计划日期摊销 */
    B
}
