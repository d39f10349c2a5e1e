/*
 * Loads the main asset book of an accounting organization. It filters fa_assetbook on org and on a
 * true ismainbook flag, and reads only the listed fields.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资产账簿的公共查询。
 */
public class FaUtils {

    /**
     * 核算组织的主账簿（ismainbook 为真），没有时为 null。
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", Boolean.TRUE)};
        return BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,org,depreuse,curperiod,periodtype,status", filters);
    }
}
