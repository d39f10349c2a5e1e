/*
 * Builds a lease contract's payment plan from its payment rules and values the contract from that
 * plan. generatePayPlan cuts each rule into periods and dates each one through calPlanPayDate.
 * generatePayPlan4Chg reuses it for a changed contract and carries actual paid amounts over from
 * the original plan, matched by planKey. calLeaseContractAmount4Submit reads the stored plan,
 * discounts rent rows using monthsBetween, and writes the liability and asset amounts back, so the
 * plan must be filled before it runs.
 */
package kd.fi.fa.business.lease.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.enums.lease.PayFrequency;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同工具：付款计划、租赁负债与使用权资产
 */
public class LeaseUtil {

    /** 付款时点：期初 */
    private static final String PAY_POINT_BEGIN = "A";

    /** 核算分类：租金（计入租赁负债） */
    private static final String ACCOUNTING_CLASS_RENT = "A";

    private static final int AMOUNT_SCALE = 2;

    /**
     * 是否到期终止：租赁终止日不早于租赁结束日
     */
    public static boolean isExpirationTermination(Date leaseEndDate, Date leaseTerminationDate) {
        // Equal dates count as expiration; only a termination date strictly before the end date
        // returns false.
        return DateUtil.compareDate(leaseTerminationDate, leaseEndDate) >= 0;
    }

    /**
     * 付款项目在某日适用的付款规则行：规则的开始日至结束日包含该日，没有时返回 null
     */
    public static DynamicObject getPayRuleRow(DynamicObject contract, long payItemId, Date date) {
        // Rules are scanned in collection order and both ends are inclusive, so when rules of one
        // item overlap, the first matching row wins.
        for (DynamicObject rule : contract.getDynamicObjectCollection("payruleentryentity")) {
            if (rule.getLong("payitem_id") == payItemId
                    && DateUtil.compareDate(rule.getDate("startdate"), date) <= 0
                    && DateUtil.compareDate(rule.getDate("enddate"), date) >= 0) {
                return rule;
            }
        }
        return null;
    }

    /**
     * 计划付款日：付款时点为期初（A）时从区间开始日、否则从区间结束日起，加相对付款日天数
     */
    public static Date calPlanPayDate(Date startDate, Date endDate, String payPoint, int relativePayDate) {
        // Any other pay point, including null, uses the end date. Example: pay point A, start
        // 2024-03-01 and relative 10 give 2024-03-11 if addDay adds calendar days. A negative
        // value moves the date earlier.
        Date base = PAY_POINT_BEGIN.equals(payPoint) ? startDate : endDate;
        return DateUtil.addDay(base, relativePayDate);
    }

    /**
     * 按付款规则生成付款计划（不修改合同）：每条规则按付款频率的自然月切分区间，每期付规则金额；
     * 一次性付款只有一期。计划按付款日排序，编号从 001 起。
     */
    public static DynamicObjectCollection generatePayPlan(DynamicObject contract) {
        DynamicObjectCollection stored = contract.getDynamicObjectCollection("payplanentryentity");
        // Rows go into a new collection of the same entry type, so the contract's stored plan is
        // read only for its type and is not changed.
        DynamicObjectCollection plan = new DynamicObjectCollection(stored.getDynamicObjectType());
        List<Object[]> slices = new ArrayList<>();
        for (DynamicObject rule : contract.getDynamicObjectCollection("payruleentryentity")) {
            int months = PayFrequency.valueOf(rule.getString("frequency")).getMonths();
            Date ruleEnd = rule.getDate("enddate");
            Date start = rule.getDate("startdate");
            while (DateUtil.compareDate(start, ruleEnd) <= 0) {
                // A month count of 0 makes the whole rule one period. Otherwise a period ends the
                // day before its start moved forward by that many months, and the last period is
                // clipped to the rule end.
                Date end = months == 0 ? ruleEnd : DateUtil.addDay(DateUtil.addNaturalMonth(start, months), -1);
                if (DateUtil.compareDate(end, ruleEnd) > 0) {
                    end = ruleEnd;
                }
                Date payDate = calPlanPayDate(start, end, rule.getString("paypoint"), rule.getInt("relativepaydate"));
                slices.add(new Object[] {rule, start, end, payDate});
                // The next period starts the day after this one ends, so a rule's periods are
                // contiguous and never overlap.
                start = DateUtil.addDay(end, 1);
            }
        }
        // Periods of all rules are merged and ordered by pay date. List.sort is stable, so equal
        // pay dates keep rule order and then period order.
        slices.sort(Comparator.comparing((Object[] s) -> (Date) s[3]));
        int seq = 1;
        for (Object[] slice : slices) {
            DynamicObject rule = (DynamicObject) slice[0];
            DynamicObject row = plan.addNew();
            // Numbers are zero-padded to three digits, so the first row is 001. From the
            // thousandth row on, numbers have four digits.
            row.set("number", String.format("%03d", seq++));
            row.set("plan_payitem", rule.getDynamicObject("payitem"));
            row.set("plan_startdate", slice[1]);
            row.set("plan_enddate", slice[2]);
            row.set("planpaydate", slice[3]);
            row.set("planpayamount", rule.getBigDecimal("amount"));
            row.set("realpayamount", BigDecimal.ZERO);
        }
        return plan;
    }

    /**
     * 变更时重算变更后合同的付款计划：按其付款规则重新生成，原合同同一付款项目、同一开始日的计划保留实际付款金额
     *
     * @param aftContract 变更后合同（付款计划被替换）
     * @param oriContract 原合同
     */
    public static void generatePayPlan4Chg(DynamicObject aftContract, DynamicObject oriContract) {
        // Paid amounts of the original plan, keyed by item and start date. If two original rows
        // share a key, the later row wins.
        Map<String, BigDecimal> paidAmounts = new HashMap<>(16);
        for (DynamicObject row : oriContract.getDynamicObjectCollection("payplanentryentity")) {
            paidAmounts.put(planKey(row), row.getBigDecimal("realpayamount"));
        }
        DynamicObjectCollection plan = generatePayPlan(aftContract);
        DynamicObjectCollection target = aftContract.getDynamicObjectCollection("payplanentryentity");
        target.clear();
        for (DynamicObject row : plan) {
            DynamicObject newRow = target.addNew();
            for (String field : new String[] {"number", "plan_payitem", "plan_startdate", "plan_enddate",
                    "planpaydate", "planpayamount"}) {
                newRow.set(field, row.get(field));
            }
            BigDecimal paid = paidAmounts.get(planKey(row));
            // A period whose key did not exist before, or whose original amount was null, starts
            // with zero paid.
            newRow.set("realpayamount", paid == null ? BigDecimal.ZERO : paid);
        }
    }

    /** 付款计划行的键：付款项目与计划开始日 */
    static String planKey(DynamicObject row) {
        // The key joins the pay item id and the formatted start date with an underscore, so a
        // period whose start date changed does not keep its paid amount.
        return row.getLong("plan_payitem_id") + "_" + DateUtil.formatToString(row.getDate("plan_startdate"));
    }

    /**
     * 提交时计算合同金额：租赁负债现值为租金类付款计划按年化折现率（%）的月利率折现到租赁期开始日之和；
     * 使用权资产等于租赁负债。
     */
    public static void calLeaseContractAmount4Submit(DynamicObject contract) {
        BigDecimal annualRate = contract.getBigDecimal("discountrate");
        // The rate is a yearly percentage: 6 gives a monthly rate of 6 / 1200 = 0.005. A null rate
        // means no discounting.
        BigDecimal monthRate = annualRate == null ? BigDecimal.ZERO
                : annualRate.divide(BigDecimal.valueOf(1200), MathContext.DECIMAL64);
        Date termStart = contract.getDate("leasetermstartdate");
        BigDecimal liab = BigDecimal.ZERO;
        for (DynamicObject row : contract.getDynamicObjectCollection("payplanentryentity")) {
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            if (payItem == null || !ACCOUNTING_CLASS_RENT.equals(payItem.getString("accountingclass"))) {
                continue;
            }
            BigDecimal amount = row.getBigDecimal("planpayamount");
            // Payments before the term start month are clamped to 0 months and counted at face
            // value.
            int months = Math.max(0, monthsBetween(termStart, row.getDate("planpaydate")));
            // Example: 1000 paid 12 months after the start at 6% gives a factor of 1.005^12 ≈
            // 1.0617 and a present value of about 941.91.
            BigDecimal factor = BigDecimal.ONE.add(monthRate).pow(months, MathContext.DECIMAL64);
            liab = liab.add(amount.divide(factor, MathContext.DECIMAL64));
        }
        // Each row keeps DECIMAL64 precision; the sum is rounded half-up to two decimals only
        // here, and the asset gets the same rounded value.
        liab = liab.setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
        contract.set("leaseliab", liab);
        contract.set("leaseassets", liab);
    }

    private static int monthsBetween(Date from, Date to) {
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        // Counts calendar months and ignores the day: 30 Nov to 1 Feb of the next year gives 1 ×
        // 12 + 1 − 10 = 3, and 31 Jan to 1 Feb gives 1.
        return (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
    }

    /**
     * 合同是否需要计息：非豁免合同需要计息
     */
    public static boolean isNeedRentSettle(DynamicObject contract) {
        return !contract.getBoolean("isexempt");
    }
}
