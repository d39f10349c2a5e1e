/*
 * Reads the change items off lease change bills and compares pay plans before and after a change.
 * Both plans come from LeaseUtil.generatePayPlan and are indexed by LeaseUtil.planKey. A row found
 * on only one side, or differing in end date, pay date or amount, is reported by its pay item. It
 * is also reported by plan number when a pay date falls before the effective date.
 */
package kd.fi.fa.business.lease.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.lease.model.PayRuleCompareResult;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁变更工具
 */
public class LeaseChangeUtil {

    /** 影响付款计划的变更项目 */
    private static final Set<String> PAY_PLAN_ITEMS = new HashSet<>(Arrays.asList("payruleentryentity", "leaseenddate"));

    /**
     * 变更单的变更项目编码（即合同字段名）；返回新集合，调用方可修改
     */
    public static Set<String> getChangeFields(DynamicObject bill) {
        // Items without base data are skipped, and duplicate numbers collapse into one in the set.
        Set<String> fields = new HashSet<>(8);
        for (DynamicObject row : bill.getDynamicObjectCollection("changeitems")) {
            DynamicObject item = row.getDynamicObject("fbasedataid");
            if (item != null) {
                fields.add(item.getString("number"));
            }
        }
        return fields;
    }

    /**
     * 变更是否影响付款计划：变更了付款规则或租赁结束日
     */
    public static boolean isEffectPayPlan(DynamicObject bill) {
        Set<String> fields = getChangeFields(bill);
        // retainAll on the fresh copy keeps only the pay rule and lease end date items.
        fields.retainAll(PAY_PLAN_ITEMS);
        return !fields.isEmpty();
    }

    /**
     * 比较两份合同按付款规则生成的付款计划：计划有差异的付款项目，以及计划付款日在生效日之前且有差异的计划编号
     *
     * @param befContract 变更前合同
     * @param aftContract 变更后合同
     * @param effectiveDate 变更生效日
     */
    public static PayRuleCompareResult comparePayRule(DynamicObject befContract, DynamicObject aftContract,
            Date effectiveDate) {
        PayRuleCompareResult result = new PayRuleCompareResult();
        Map<String, DynamicObject> befPlan = planByKey(LeaseUtil.generatePayPlan(befContract));
        Map<String, DynamicObject> aftPlan = planByKey(LeaseUtil.generatePayPlan(aftContract));
        // Taking the union of keys means rows added or removed by the change are both visited.
        Set<String> keys = new HashSet<>(befPlan.keySet());
        keys.addAll(aftPlan.keySet());
        for (String key : keys) {
            DynamicObject bef = befPlan.get(key);
            DynamicObject aft = aftPlan.get(key);
            if (bef != null && aft != null && isSamePlan(bef, aft)) {
                continue;
            }
            // The before-row is reported when it exists, otherwise the after-row; the pay item and
            // plan number come from that row.
            DynamicObject row = bef != null ? bef : aft;
            result.getChangedPayItemIds().add(row.getLong("plan_payitem_id"));
            // Counts as before the effective date if the reported row's pay date is earlier, or
            // the after-row's is. For example, a payment moved from after the date to before it is
            // caught by the second test.
            boolean beforeEffective = DateUtil.compareDate(row.getDate("planpaydate"), effectiveDate) < 0
                    || (aft != null && DateUtil.compareDate(aft.getDate("planpaydate"), effectiveDate) < 0);
            if (beforeEffective) {
                result.getChangedPlanNumberBeforeEffective().add(row.getString("number"));
            }
        }
        return result;
    }

    private static Map<String, DynamicObject> planByKey(DynamicObjectCollection plan) {
        Map<String, DynamicObject> rows = new HashMap<>(plan.size());
        for (DynamicObject row : plan) {
            rows.put(LeaseUtil.planKey(row), row);
        }
        return rows;
    }

    private static boolean isSamePlan(DynamicObject bef, DynamicObject aft) {
        // stripTrailingZeros makes 100.00 and 100 compare equal, since BigDecimal.equals also
        // compares scale. Two null amounts count as equal.
        BigDecimal befAmount = bef.getBigDecimal("planpayamount");
        BigDecimal aftAmount = aft.getBigDecimal("planpayamount");
        return DateUtil.compareDate(bef.getDate("plan_enddate"), aft.getDate("plan_enddate")) == 0
                && DateUtil.compareDate(bef.getDate("planpaydate"), aft.getDate("planpaydate")) == 0
                && Objects.equals(befAmount == null ? null : befAmount.stripTrailingZeros(),
                        aftAmount == null ? null : aftAmount.stripTrailingZeros());
    }
}
