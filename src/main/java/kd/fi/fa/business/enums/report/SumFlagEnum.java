package kd.fi.fa.business.enums.report;

/**
 * 报表汇总行标识：明细行的 summarytype 为 0，汇总行为其序号
 */
public enum SumFlagEnum {
    /** 期间小计 */
    SUBTOTAL_PERIOD(1),
    /** 组织小计 */
    SUBTOTAL_ORG(2),
    /** 合计 */
    TOTAL(3);

    private final int index;

    SumFlagEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
