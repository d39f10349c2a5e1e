/*
 * Looks up accounting periods in bd_period through QueryServiceHelper. getNeighborPeriod finds the
 * given period's position in the ordered list of non-adjustment periods of one type and steps by
 * an offset; getPreviousPeriodId is its offset −1 case reduced to an id.
 */
package kd.fi.fa.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间：同一期间类型的非调整期按年度、期间号排序。
 */
public class FaPeriodUtils {

    /**
     * 同一期间类型下的上一期间 id；没有上一期间时为 0。
     */
    public static Long getPreviousPeriodId(Long periodId, Long periodTypeId) {
        DynamicObject previous = getNeighborPeriod(periodId, periodTypeId, -1);
        // With no previous period the result is 0L rather than null.
        return previous == null ? 0L : previous.getLong("id");
    }

    /**
     * 与给定期间相隔 offset 个期间（负数向前）的期间，取 id、number、name、periodyear、periodnumber、begindate、enddate；
     * 给定期间不存在或越界时为 null。
     */
    static DynamicObject getNeighborPeriod(Long periodId, Long periodTypeId, int offset) {
        // A null or zero id returns null without querying.
        if (periodId == null || periodId == 0L) {
            return null;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodtype", new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        // A null or zero type falls back to the given period's own type.
        long typeId = periodTypeId == null || periodTypeId == 0L ? period.getLong("periodtype") : periodTypeId;
        // Adjustment periods are excluded, so offsets count normal periods only, and an adjustment
        // period given as the start is never found and gives null.
        QFilter filter = new QFilter("periodtype", "=", typeId).and(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
                "id,number,name,periodyear,periodnumber,begindate,enddate", filter.toArray(), "periodyear,periodnumber");
        List<DynamicObject> list = periods;
        for (int i = 0; i < list.size(); i++) {
            // Example: if the period is at index 0, an offset of −1 gives index −1 and returns
            // null; at index 5, an offset of 2 returns the period at index 7 if it exists.
            if (list.get(i).getLong("id") == periodId) {
                int index = i + offset;
                return index < 0 || index >= list.size() ? null : list.get(index);
            }
        }
        return null;
    }
}
