/*
 * Computes one financial card's depreciation for a single period and writes the results back onto
 * the same card object, so the card is both input and output. depre reads the current accumulated
 * figures, gets the period amount from calMonthDepre, then rolls it into the accumulated,
 * year-to-date and usage fields. revertPeriodDepre subtracts the stored period amount so a period
 * can be recomputed without counting it twice. Both paths recompute net worth and net amount from
 * the updated accumulated depreciation, so setNetValues must run after accumdepre is written. The
 * three flags are not used in the calculation; they are only passed on to callers through getters.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一张财务卡片在一个期间的折旧：按卡片自身的原值、累计折旧、减值准备、预计净残值、预计使用期间（工作量法为预计总工作量）
 * 与已折旧期间（工作量法为已用工作量）计算本期折旧额，并写回卡片的折旧字段。
 */
public class DepreCard {

    /** 折旧方法类型：平均年限法 */
    private static final String METHOD_STRAIGHT_LINE = "1";
    /** 折旧方法类型：双倍余额递减法 */
    private static final String METHOD_DOUBLE_DECLINING = "2";
    /** 折旧方法类型：工作量法 */
    private static final String METHOD_WORKLOAD = "5";
    /** 双倍余额递减法最后两年（24 个期间）改按直线法 */
    private static final int DOUBLE_DECLINING_LAST_PERIODS = 24;

    private final DynamicObject finCard;
    private final boolean needDepre;
    private final boolean clearPreDepre;
    private final boolean needPredictData;

    /**
     * @param finCard 财务卡片（本期计算后的值写在其上）
     * @param needDepre 本期是否计提
     * @param clearPreDepre 是否为清除前期折旧的计算
     * @param needPredictData 是否需要返回预测数据
     */
    DepreCard(DynamicObject finCard, boolean needDepre, boolean clearPreDepre, boolean needPredictData) {
        this.finCard = finCard;
        this.needDepre = needDepre;
        this.clearPreDepre = clearPreDepre;
        this.needPredictData = needPredictData;
    }

    /**
     * 计算本期折旧并写到卡片：累计折旧、本年累计折旧、已折旧期间（本期有折旧额时）、净值、净额、本期折旧额。
     *
     * @param periodWorkload 工作量法本期工作量，其他方法不用
     * @param firstPeriodOfYear 本期是否为年度第一期（本年累计折旧重新开始）
     */
    void depre(BigDecimal periodWorkload, boolean firstPeriodOfYear) {
        // When needDepre is false the period amount is zero, but every field below is still
        // written, so year-to-date restarts in a first period and the net values are refreshed.
        BigDecimal monthDepre = needDepre ? calMonthDepre(periodWorkload) : BigDecimal.ZERO;
        BigDecimal accumDepre = amount("accumdepre").add(monthDepre);
        // In the first period of a year, year-to-date starts again at this period's amount instead
        // of adding to last year's total.
        BigDecimal yearDepre = firstPeriodOfYear ? monthDepre : amount("addupyeardepre").add(monthDepre);
        finCard.set("monthdepre", monthDepre);
        finCard.set("curmonthdepre", monthDepre);
        finCard.set("accumdepre", accumDepre);
        finCard.set("addupyeardepre", yearDepre);
        setNetValues();
        // Used periods (or used workload) advance only when an amount was actually charged, so a
        // fully depreciated card keeps its depredamount.
        if (monthDepre.signum() != 0) {
            finCard.set("depredamount", amount("depredamount").add(periodUse(periodWorkload)));
        }
    }

    /**
     * 撤回卡片在本期已计提的折旧（同一期间重复计提时先撤回，不重复累计）。
     */
    void revertPeriodDepre(BigDecimal periodWorkload) {
        // Relies on monthdepre still holding the amount written by depre; it is zeroed at the end,
        // so a second revert subtracts nothing.
        BigDecimal monthDepre = amount("monthdepre");
        finCard.set("accumdepre", amount("accumdepre").subtract(monthDepre));
        finCard.set("addupyeardepre", amount("addupyeardepre").subtract(monthDepre));
        setNetValues();
        if (monthDepre.signum() != 0) {
            BigDecimal used = amount("depredamount").subtract(periodUse(periodWorkload));
            // The used amount is clamped at zero, so a large workload passed here never leaves
            // usage negative.
            finCard.set("depredamount", used.max(BigDecimal.ZERO));
        }
        finCard.set("monthdepre", BigDecimal.ZERO);
    }

    /**
     * Returns the period amount, rounded HALF_UP to the currency scale and capped at the amount
     * still depreciable.
     */
    private BigDecimal calMonthDepre(BigDecimal periodWorkload) {
        BigDecimal depreciable = depreciable(finCard);
        // Nothing left to depreciate gives zero.
        if (depreciable.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Remaining life (or remaining workload) at or below zero also gives zero, which keeps
        // every division below away from zero or negative divisors.
        BigDecimal remaining = amount("preusingamount").subtract(amount("depredamount"));
        if (remaining.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        int scale = amountScale();
        BigDecimal monthDepre;
        String methodType = methodType();
        if (METHOD_WORKLOAD.equals(methodType)) {
            // Workload method example: depreciable 9000, remaining workload 3000 and 300 used this
            // period gives 9000 × 300 / 3000 = 900.
            monthDepre = depreciable.multiply(nullToZero(periodWorkload))
                    .divide(remaining, scale, RoundingMode.HALF_UP);
        } else if (METHOD_DOUBLE_DECLINING.equals(methodType)
                && remaining.compareTo(BigDecimal.valueOf(DOUBLE_DECLINING_LAST_PERIODS)) > 0) {
            // While more than 24 periods remain, double declining takes twice the book net
            // (original value minus accumulated depreciation minus impairment, with residual not
            // deducted) over the full estimated life. Example: net 12000 and a life of 60 gives
            // 400.
            BigDecimal net = amount("originalval").subtract(amount("accumdepre")).subtract(amount("decval"));
            monthDepre = net.multiply(BigDecimal.valueOf(2))
                    .divide(amount("preusingamount"), scale, RoundingMode.HALF_UP);
        } else {
            // Straight line, and double declining in its last 24 periods, spread the depreciable
            // amount evenly over the remaining periods. Example: 9000 over 45 periods gives 200.00
            // at scale 2.
            monthDepre = depreciable.divide(remaining, scale, RoundingMode.HALF_UP);
        }
        // Capped so that one period never takes the card below its residual value.
        return monthDepre.min(depreciable);
    }

    /** 按累计折旧重算净值（原值 - 累计折旧）与净额（净值 - 减值准备） */
    private void setNetValues() {
        BigDecimal netWorth = amount("originalval").subtract(amount("accumdepre"));
        finCard.set("networth", netWorth);
        finCard.set("netamount", netWorth.subtract(amount("decval")));
    }

    /** 卡片的剩余可折旧额：原值 - 累计折旧 - 减值准备 - 预计净残值 */
    static BigDecimal depreciable(DynamicObject card) {
        return nullToZero(card.getBigDecimal("originalval")).subtract(nullToZero(card.getBigDecimal("accumdepre")))
                .subtract(nullToZero(card.getBigDecimal("decval"))).subtract(nullToZero(card.getBigDecimal("preresidualval")));
    }

    /** 卡片折旧方法的类型，没有折旧方法时按平均年限法 */
    private String methodType() {
        DynamicObject method = finCard.getDynamicObject("depremethod");
        return method == null ? METHOD_STRAIGHT_LINE : method.getString("type");
    }

    /** 本期使用量：工作量法为本期工作量，其他方法为一个期间 */
    private BigDecimal periodUse(BigDecimal periodWorkload) {
        return METHOD_WORKLOAD.equals(methodType()) ? nullToZero(periodWorkload) : BigDecimal.ONE;
    }

    /**
     * Uses the currency's amount precision as the scale, or 2 when the card has no currency.
     */
    private int amountScale() {
        DynamicObject currency = finCard.getDynamicObject("currency");
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /**
     * Null fields read as zero, so the arithmetic here never meets a null.
     */
    private BigDecimal amount(String field) {
        return nullToZero(finCard.getBigDecimal(field));
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public boolean isNeedDepre() {
        return needDepre;
    }

    public String getCardNumber() {
        return finCard.getString("number");
    }

    public DynamicObject getFinCard() {
        return finCard;
    }

    public boolean isClearPreDepre() {
        return clearPreDepre;
    }

    public boolean isNeedPredictData() {
        return needPredictData;
    }
}
