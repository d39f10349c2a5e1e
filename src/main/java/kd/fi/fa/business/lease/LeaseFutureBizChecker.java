/*
 * Checks whether a lease contract has other change bills that take effect on or after a given
 * date, optionally only those that touch given change items.
 */
package kd.fi.fa.business.lease;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;

/**
 * 租赁合同后续业务检查
 */
public class LeaseFutureBizChecker {

    /**
     * 合同是否存在当天或之后生效的租赁变更单（不含单据自身）
     *
     * @param billPk 当前变更单主键，为空时不排除
     * @param contractPk 租赁合同主键
     * @param date 日期
     */
    public static boolean existFutureLeaseChangeBill(Object billPk, Object contractPk, Date date) {
        // Null items means any matching bill counts.
        return existFutureLeaseChangeBill(billPk, contractPk, date, null);
    }

    /**
     * 合同是否存在当天或之后生效、且变更了给定变更项目之一的租赁变更单（不含单据自身）
     *
     * @param includeItemNumbers 变更项目编码，为空时不限
     */
    public static boolean existFutureLeaseChangeBill(Object billPk, Object contractPk, Date date,
            Set<String> includeItemNumbers) {
        QFilter filter = new QFilter("leasecontract", QCP.equals, contractPk);
        // The comparison is on or after, so a bill effective exactly on the given date counts.
        filter.and(new QFilter("effectivedate", QCP.large_equals, date));
        if (billPk != null) {
            filter.and(new QFilter("id", QCP.not_equals, billPk));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("fa_lease_change_bill", "id, changeitems",
                filter.toArray());
        for (DynamicObject bill : bills) {
            // With no item filter, the first matching bill decides the result.
            if (includeItemNumbers == null) {
                return true;
            }
            Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);
            // getChangeFields returns a fresh set, so retainAll narrows only that copy. For
            // example, items {a, b} against {b} leaves {b} and returns true, while an empty
            // includeItemNumbers never matches.
            changeFields.retainAll(includeItemNumbers);
            if (!changeFields.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
