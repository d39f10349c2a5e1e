/*
 * Reads enabled fa_billparam configuration rows selected by a parameter key, optionally narrowed
 * by organisation, depreciation use and entity. The typed getters call getStringValue, which calls
 * queryOne and parses the value or value_tag field. queryParamMap instead fetches every matching
 * row and keys each one by its own scope. isRptEnableBatch returns the organisations that have an
 * enabled "report.batch" row for a given report entity and depreciation use.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 单据配置参数取值方法util
 */
public class FaBillParamUtils {

    /**
     * Used only to report a missing or disabled parameter in getStringValue.
     */
    private static Log log = LogFactory.getLog(FaBillParamUtils.class);

    /**
     * A null or 0 org or depreuse, or an empty entity, adds no condition, so rows with any value
     * in that column can match. An empty key returns null without a query, and no order is given,
     * so the row picked among several matches is not fixed here.
     */
    public static DynamicObject queryOne(Long orgId, Long depreUseId, String entity, String paramKey) {
        if(StringUtils.isEmpty(paramKey))
            return null;

        QFilter filter = new QFilter("param", "=", paramKey);
        filter.and("enable", "=", true);
        if(orgId != null && orgId.longValue() != 0L)
            filter.and("org", "=", orgId);
        if(depreUseId != null && depreUseId.longValue() != 0L)
            filter.and("depreuse", "=", depreUseId);
        if(StringUtils.isNotEmpty(entity))
            filter.and("entity", "=", entity);

        DynamicObject paramObj = QueryServiceHelper.queryOne("fa_billparam",
                Fa.comma("id", "value", "value_tag", "description", "enable", "syspre"),
                new QFilter[] {filter});
        return paramObj;
    }
    
    /**
     * Uses the same filter rules as queryOne but returns every matching row, and also selects org,
     * depreuse and entity so callers can tell the rows' scopes apart.
     */
    public static DynamicObjectCollection query(Long orgId, Long depreUseId, String entity, String paramKey) {
        if(StringUtils.isEmpty(paramKey))
            return null;

        QFilter filter = new QFilter("param", "=", paramKey);
        filter.and("enable", "=", true);
        if(orgId != null && orgId.longValue() != 0L)
            filter.and("org", "=", orgId);
        if(depreUseId != null && depreUseId.longValue() != 0L)
            filter.and("depreuse", "=", depreUseId);
        if(StringUtils.isNotEmpty(entity))
            filter.and("entity", "=", entity);

        DynamicObjectCollection paramObjs = QueryServiceHelper.query("fa_billparam",
        		Fa.comma("id", "org", "depreuse", "entity", "value", "value_tag", "description", "enable", "syspre"),
                new QFilter[] {filter});
        return paramObjs;
    }

    /**
     * Returns null when nothing matches, not an empty map.
     */
    public static Map<String,String> queryParamMap(Long orgId, Long depreUseId, String entity, String paramKey,boolean isTag) {
        DynamicObjectCollection paramObjs =  query( orgId, depreUseId,entity,paramKey) ;
        if(CollectionUtils.isEmpty(paramObjs)){
            return null;
        }
        Map<String,String> resultMap = new HashMap<>(paramObjs.size());
        for(DynamicObject param : paramObjs){
            Long orgId4Record = param.getLong("org");
            Long depreUseId4Record = param.getLong("depreuse");
            String entity4Record = param.getString("entity");
            // isTag selects value_tag instead of value, as in getStringValue.
            String value = param.getString(isTag?"value_tag":"value");
            StringBuilder keyBuilder = new StringBuilder();
            // Each scope part is added only when set, so org 100, depreuse 0, entity "fa_card" and
            // key "x" give "100_fa_card_x", and a row with no scope gives just "x".
            if(orgId4Record != null && orgId4Record.longValue() != 0L){
                keyBuilder.append(orgId4Record).append("_");
            }
            if(depreUseId4Record != null && depreUseId4Record.longValue() != 0L){
                keyBuilder.append(depreUseId4Record).append("_");
            }
            if(StringUtils.isNotEmpty(entity4Record)){
                keyBuilder.append(entity4Record).append("_");
            }
            keyBuilder.append(paramKey);

            // Rows that produce the same key keep the first value read, and later ones are
            // dropped.
            resultMap.putIfAbsent(keyBuilder.toString(),value);
        }
        return resultMap;
    }

    public static String getStringValue(Long orgId, Long depreUseId, String entity, String paramKey, boolean isTag) {
        DynamicObject paramObj = queryOne(orgId, depreUseId, entity, paramKey);
        // A null here means either an empty key or no enabled row for the given scope. It is
        // logged as an error and null goes back to every typed getter.
        if(paramObj == null) {
            log.error("根据orgId[{}]、depreUseId[{}]、entity[{}]、paramKey[{}]未找到fa_billparam数据或配置已被禁用！", orgId, depreUseId, entity, paramKey);
            return null;
        }
        return paramObj.getString(isTag ? "value_tag" : "value");
    }

    public static Integer getIntegerValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKey, false);
        // A missing or empty value gives null, and non-numeric text throws NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : Integer.parseInt(valueStr);
    }

    public static Long getLongValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKey, false);
        return StringUtils.isEmpty(valueStr) ? null : Long.parseLong(valueStr);
    }

    public static boolean getBooleanValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKey, false);
        // Boolean.parseBoolean treats only "true", in any case, as true, so a missing parameter
        // and any other text both give false.
        return StringUtils.isEmpty(valueStr) ? false : Boolean.parseBoolean(valueStr);
    }

    public static BigDecimal getBigDecimalValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKey, false);
        // A missing or empty value gives null, and text that is not a decimal throws
        // NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : new BigDecimal(valueStr);
    }

    public static Set<Long> isRptEnableBatch(String rptEntity, Collection<?> orgIds, Long depreUseId) {
        // All five filters must hold. Unlike queryOne, depreuse is always part of the filter here
        // rather than being skipped when it is 0.
        QFilter[] qfs = new QFilter[5];
        qfs[0] = new QFilter("entity", "=", rptEntity);
        qfs[1] = new QFilter("org", "in", orgIds.toArray());
        qfs[2] = new QFilter("depreuse", "=", depreUseId);
        qfs[3] = new QFilter("enable", "=", true);
        qfs[4] = new QFilter("param", "=", "report.batch");

        DynamicObjectCollection rptParams = QueryServiceHelper.query("fa_billparam", "org,depreuse,param", qfs);
        // Collecting into a Set merges organisations that have several enabled rows, and
        // organisations with none are absent from the result.
        return rptParams.stream().map(obj -> obj.getLong("org")).collect(Collectors.toSet());
    }
}
