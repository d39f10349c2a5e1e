package kd.fi.fa.business.enums;

/**
 * 折旧汇总拆分模式
 */
public enum SplitMode {
    /** 明细并冲回：按明细拆分，并冲回本期已生成的拆分 */
    DETAILADDREVERSE
}
