/*
 * Finds the period a given number of periods away from another, taking the period type from the
 * given period itself.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务公共方法。
 */
public class FaBizUtils {

    /**
     * 与给定期间相隔 offset 个期间（同一期间类型，负数向前）的期间；没有时为 null。
     */
    public static DynamicObject queryNeighborPeriod(Long periodId, int offset) {
        // Passing a null type makes getNeighborPeriod use the given period's own type.
        return FaPeriodUtils.getNeighborPeriod(periodId, null, offset);
    }
}
