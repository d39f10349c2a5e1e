/*
 * Mutable holder filled by LeaseChangeUtil.comparePayRule, which adds through the returned sets.
 * isChangedBeforeEffective becomes true once any plan number has been recorded.
 */
package kd.fi.fa.business.lease.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 付款规则比较结果：变更了付款规则的付款项目，以及变更生效日之前发生变化的付款计划编号
 */
public class PayRuleCompareResult {
    private final Set<Long> changedPayItemIds = new HashSet<>(4);
    private final Set<String> changedPlanNumberBeforeEffective = new HashSet<>(4);

    public Set<Long> getChangedPayItemIds() {
        return changedPayItemIds;
    }

    public Set<String> getChangedPlanNumberBeforeEffective() {
        return changedPlanNumberBeforeEffective;
    }

    public boolean isChangedBeforeEffective() {
        return !changedPlanNumberBeforeEffective.isEmpty();
    }
}
