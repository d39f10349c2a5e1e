/*
 * Lists the periods a forecast covers, from the book's current period through the target period,
 * by querying bd_period on an id range, the book's period type and non-adjustment periods.
 */
package kd.fi.fa.business.depreciation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 折旧预测
 */
public class DepreForecast {

    /**
     * 从账簿当前期间到预测期间（含两端）的非调整期间，按期间顺序
     */
    public static DynamicObjectCollection getPeriodList(DynamicObject book, DynamicObject predictPeriod) {
        // Both the bounds and the order come from period ids, so the range includes both end
        // periods and is sorted by id.
        QFilter[] filters = {new QFilter("id", ">=", book.getLong("curperiod_id")),
                new QFilter("id", "<=", predictPeriod.getLong("id")),
                new QFilter("periodtype", "=", book.getLong("periodtype_id")),
                new QFilter("isadjustperiod", "=", false)};
        return QueryServiceHelper.query("bd_period", "id, number, periodyear, periodnumber, begindate, enddate",
                filters, "id asc");
    }
}
