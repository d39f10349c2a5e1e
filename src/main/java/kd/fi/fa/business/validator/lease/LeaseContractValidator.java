/*
 * Checks a lease contract before submit and collects localized messages instead of throwing, so
 * the caller sees every problem at once. It checks header fields first, then the term dates, then
 * the discount rate for non-exempt contracts. Last, it checks each payment rule row against the
 * lease term.
 */
package kd.fi.fa.business.validator.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同校验器
 */
public class LeaseContractValidator {

    /**
     * 合同提交校验：必录字段、租赁期、折现率及付款规则；空列表表示通过
     */
    public static List<String> validateContractForSubmit(DynamicObject contract) {
        List<String> errorInfo = new ArrayList<>(4);
        if (StringUtils.isBlank(contract.getString("number"))) {
            errorInfo.add(ResManager.loadKDString("“合同编号”不能为空。", "LeaseContractValidator_0", "fi-fa-business"));
        }
        if (contract.getDynamicObject("org") == null) {
            errorInfo.add(ResManager.loadKDString("“核算组织”不能为空。", "LeaseContractValidator_1", "fi-fa-business"));
        }
        Date termStartDate = contract.getDate("leasetermstartdate");
        Date leaseEndDate = contract.getDate("leaseenddate");
        if (termStartDate == null || leaseEndDate == null) {
            errorInfo.add(ResManager.loadKDString("“租赁期开始日”和“租赁结束日”不能为空。", "LeaseContractValidator_2",
                    "fi-fa-business"));
            // Returns early because every later date check needs both term dates. When either date
            // is missing, the rate and the payment rules are not checked.
            return errorInfo;
        }
        // compareDate compares full timestamps, not calendar days. An end date on the start day
        // counts as earlier if its time of day is earlier.
        if (DateUtil.compareDate(leaseEndDate, termStartDate) < 0) {
            errorInfo.add(ResManager.loadKDString("“租赁结束日”不能早于“租赁期开始日”。", "LeaseContractValidator_3",
                    "fi-fa-business"));
        }
        BigDecimal discountRate = contract.getBigDecimal("discountrate");
        // Exempt contracts skip this check. For the others, a missing, zero or negative rate adds
        // an error; for example, 0 and -0.05 both fail, while 0.045 passes.
        if (!contract.getBoolean("isexempt") && (discountRate == null || discountRate.signum() <= 0)) {
            errorInfo.add(ResManager.loadKDString("非豁免合同的“年化折现率”必须大于0。", "LeaseContractValidator_4",
                    "fi-fa-business"));
        }
        // seq is the 1-based position of the rule in the collection and is shown in the message.
        // For example, the third rule reports row 3.
        int seq = 1;
        for (DynamicObject rule : contract.getDynamicObjectCollection("payruleentryentity")) {
            Date startDate = rule.getDate("startdate");
            Date endDate = rule.getDate("enddate");
            // A rule fails if either of its dates is missing, if it starts after it ends, or if it
            // reaches outside the lease term. A rule exactly equal to the term bounds passes.
            // Rules are not checked against each other, so overlapping rules pass.
            if (startDate == null || endDate == null || DateUtil.compareDate(startDate, endDate) > 0
                    || DateUtil.compareDate(startDate, termStartDate) < 0
                    || DateUtil.compareDate(endDate, leaseEndDate) > 0) {
                errorInfo.add(String.format(ResManager.loadKDString("付款规则第%s行：付款区间必须在租赁期内且开始日不晚于结束日。",
                        "LeaseContractValidator_5", "fi-fa-business"), seq));
            }
            seq++;
        }
        return errorInfo;
    }
}
