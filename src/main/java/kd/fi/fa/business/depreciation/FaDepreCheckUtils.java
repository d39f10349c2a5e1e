/*
 * Runs pre-depreciation checks that each return the ids of records in an accounting org that are
 * not yet audited, meaning billstatus is anything other than C. A caller can block depreciation
 * while any such records exist. Date-based checks take the period's begin and end dates, and
 * period-based checks take a period id; most also filter by org and some by depreciation use.
 * Every query goes through fieldValues, which returns the distinct values of one field as an
 * array. The merged-card check chains two queries: it first collects new real cards from merge
 * bills, then finds their unaudited financial cards.
 */
package kd.fi.fa.business.depreciation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计提折旧前的检查：当期存在未审核的卡片或业务单据时不能计提。每个方法返回未审核单据（卡片）的id。
 */
public class FaDepreCheckUtils {

    /**
     * Audited status; every check filters on billstatus not equal to this value.
     */
    private static final String AUDITED = BillStatus.C.name();

    /**
     * 当期入账、未审核的财务卡片
     */
    public static List<Object> needAddCheckFinCard(Long orgId, Long depreuseId, Date beginDate, Date endDate) {
        // The date range includes both ends; an empty result gives an empty fixed-size list.
        return Arrays.asList(ids("fa_card_fin", new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId),
                new QFilter("finaccountdate", ">=", beginDate), new QFilter("finaccountdate", "<=", endDate),
                new QFilter("billstatus", "!=", AUDITED)));
    }

    /**
     * 当期合并单生成的实物卡片下未审核的财务卡片
     */
    public static List<Object> needAddMergedCard(Long orgId, Long depreuseId, Date beginDate, Date endDate) {
        List<Object> newRealCards = Arrays.asList(fieldValues("fa_mergebill", "newrealcard",
                new QFilter("org", "=", orgId), new QFilter("mergedate", ">=", beginDate),
                new QFilter("mergedate", "<=", endDate)));
        // With no new real cards, the second query and its in filter are skipped and the empty
        // list is returned as is.
        if (newRealCards.isEmpty()) {
            return newRealCards;
        }
        // Org is not filtered here; the org limit comes from the merge bills that produced these
        // real cards.
        return Arrays.asList(ids("fa_card_fin", new QFilter("depreuse", "=", depreuseId),
                new QFilter("realcard", "in", newRealCards), new QFilter("billstatus", "!=", AUDITED)));
    }

    /**
     * 当期未审核的清理单
     */
    public static Object[] clearBillIds(Long orgId, Date beginDate, Date endDate, Long depreuseId) {
        // Clear bills are matched on the depreciation use held in their detail entries.
        return unauditedBillIds("fa_clearbill", "cleardate", orgId, beginDate, endDate,
                new QFilter("detail_entry.depreuse", "=", depreuseId));
    }

    /**
     * 当期未审核的实物变更单（entityName 为变更单标识）
     */
    public static Object[] changeBillIdCommRealCardMethod(Long orgId, Date beginDate, Date endDate, String entityName) {
        return unauditedBillIds(entityName, "changedate", orgId, beginDate, endDate);
    }

    /**
     * 当期未审核的减值单
     */
    public static Object[] deavalBillIds(Long orgId, Long depreuseId, Long periodId) {
        return unauditedPeriodBillIds("fa_asset_devalue", orgId, depreuseId, periodId);
    }

    /**
     * 当期未审核的拆分单
     */
    public static Object[] splitBillIds(Long orgId, Date beginDate, Date endDate) {
        return unauditedBillIds("fa_assetsplitbill", "splitdate", orgId, beginDate, endDate);
    }

    /**
     * 当期未审核的工作量
     */
    public static Object[] workLoadBillIds(Long orgId, Long depreuseId, Long periodId) {
        return unauditedPeriodBillIds("fa_workload", orgId, depreuseId, periodId);
    }

    /**
     * 当期未审核的合并单
     */
    public static Object[] mergeBillIds(Long orgId, Date beginDate, Date endDate) {
        return unauditedBillIds("fa_mergebill", "mergedate", orgId, beginDate, endDate);
    }

    /**
     * 期末及之前入账、未审核的实物卡片
     */
    public static Object[] needAuditCard(Long orgId, Long periodId) {
        // Only the period end date is used, so any unaudited card with a real account date on or
        // before it counts, including cards from earlier periods. An unknown period id returns an
        // empty array.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return new Object[0];
        }
        return ids("fa_card_real", new QFilter("org", "=", orgId),
                new QFilter("realaccountdate", "<=", period.getDate("enddate")), new QFilter("billstatus", "!=", AUDITED));
    }

    /** 组织下单据日期在期间内、未审核的单据；extraFilters 为附加条件 */
    private static Object[] unauditedBillIds(String entityName, String dateField, Long orgId, Date beginDate,
            Date endDate, QFilter... extraFilters) {
        // The list is mutable so that extra filters can be appended after the four base ones.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("org", "=", orgId),
                new QFilter(dateField, ">=", beginDate), new QFilter(dateField, "<=", endDate),
                new QFilter("billstatus", "!=", AUDITED)));
        filters.addAll(Arrays.asList(extraFilters));
        return ids(entityName, filters.toArray(new QFilter[0]));
    }

    /** 组织、折旧用途在期间的未审核单据 */
    private static Object[] unauditedPeriodBillIds(String entityName, Long orgId, Long depreuseId, Long periodId) {
        return ids(entityName, new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId),
                new QFilter("period", "=", periodId), new QFilter("billstatus", "!=", AUDITED));
    }

    private static Object[] ids(String entityName, QFilter... filters) {
        return fieldValues(entityName, "id", filters);
    }

    private static Object[] fieldValues(String entityName, String field, QFilter... filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, field, filters);
        // distinct removes repeated values, so each id or card appears once even when several rows
        // match.
        return rows.stream().map(row -> row.get(field)).distinct().collect(Collectors.toList()).toArray();
    }
}
