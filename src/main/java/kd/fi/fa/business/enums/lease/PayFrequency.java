/*
 * Maps each pay frequency code to its months per payment, from 1 for monthly to 12 for yearly,
 * with 0 for a one-time payment.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 付款频率：每期的自然月数，一次性付款为 0
 */
public enum PayFrequency {
    /** 月付 */
    A(1),
    /** 季付 */
    B(3),
    /** 半年付 */
    C(6),
    /** 年付 */
    D(12),
    /** 一次性付款 */
    F(0);

    private final int months;

    PayFrequency(int months) {
        this.months = months;
    }

    public int getMonths() {
        return months;
    }
}
