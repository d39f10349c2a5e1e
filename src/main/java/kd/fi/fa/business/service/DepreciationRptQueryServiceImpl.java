/*
 * Produces a fixed-asset depreciation report, one dataset of card rows per batch, with subtotal
 * rows added as batches finish. getQueryBatchBy builds the batch plan: one row per org and period,
 * or per org, period and asset category when batching is enabled, each flagged when it is the last
 * of its period or org. queryBatchData then runs getQueryData for each planned row. getQueryData
 * joins finance-card rows with clear, restart and split bills, derives the amounts in dealQuerySet
 * and appends period, org and grand subtotals. Subtotals carry across batches as cached-dataset
 * ids, kept under pageId-scoped keys in the shared app cache in batch mode or in a per-instance
 * map otherwise, so the batches must run in plan order.
 */
package kd.fi.fa.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.report.SumFlagEnum;
import kd.fi.fa.business.service.api.DepreciationRptQueryService;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧报表查询服务
 */
public class DepreciationRptQueryServiceImpl implements DepreciationRptQueryService {

    /**
     * Used only for the debug timing of the SQL steps in getQueryData.
     */
    private static final Log logger = LogFactory.getLog(DepreciationRptQueryServiceImpl.class);
    /**
     * Custom-parameter key that must be present when batchQuery is true; initParam throws a
     * KDBizException without it.
     */
    private static final String PARAM_PAGE_ID = "pageId";

    /**
     * Route for the raw SQL statements run through DB.queryDataSet against the asset tables.
     */
    private final DBRoute faRoute = DBRoute.of("fa");
    private final String algoKey;
    private final ReportQueryParam queryParam;
    /**
     * Chooses where subtotal cache ids live. When true they go in the shared app cache and a
     * pageId is required. When false they go in localCache.
     */
    private final boolean batchQuery;
    /**
     * Extra query fields added to the card query in getQueryData; it must be null or a
     * Set<String>, because it is cast to one there.
     */
    private final Object select;

    /**
     * Part of every cache key through getCacheKeyPrefix; it keeps this default value unless
     * batchQuery replaces it with the caller's pageId.
     */
    private String pageId = "DEFAULT_PAGE_ID";
    /**
     * Report filter captured in initParam; it supplies the org list, period range, depreciation
     * use and the optional fa_card_fin common filter.
     */
    private FilterInfo filterInfo;
    /**
     * Primary keys of the selected orgs, in filter order; getQueryBatchBy walks them in this
     * order, so the order of the batches follows it.
     */
    private List<Object> orgIds;
    private long depreUseId;
    private long startPeriodId;
    private long endPeriodId;
    private boolean isSumShow = false;
    /**
     * True when the filter's showexcept0 flag is off; it switches getQueryData to every card
     * active in the period instead of only cards with non-zero monthly depreciation.
     */
    private boolean isShowAllCard = false;
    private boolean isCategory = false;
    /**
     * Holds subtotal cache ids when not in batch mode; it lives only as long as this instance, so
     * all batches must go through the same object.
     */
    private final Map<String, Object> localCache = new HashMap<>(16);
    /**
     * Shared "fa" app cache region. In batch mode, separate calls for the same pageId find each
     * other's running subtotals here.
     */
    private final IAppCache appCache = AppCache.get("fa");
    /**
     * Base currency of the first asset book that getQueryData loads; it is overwritten on each
     * call.
     */
    private long basecurrencyId;
    /**
     * Set to false inside getQueryData as soon as any loaded asset book's base currency differs
     * from basecurrencyId; nothing in this class sets it back to true.
     */
    private boolean hasSumbasecurrency = true;

    /**
     * initParam runs here, so a batch-mode instance whose custom params lack pageId fails at
     * construction rather than at query time.
     */
    public DepreciationRptQueryServiceImpl(String algoKey, ReportQueryParam queryParam, boolean batchQuery, Object select) {
        this.algoKey = algoKey;
        this.queryParam = queryParam;
        this.batchQuery = batchQuery;
        this.select = select;
        initParam();
    }

    /**
     * 获取分批数据
     *
     * @return DataSet 行字段：
     * org 组织
     * bizperiod 期间
     * assettype 资产类别
     * orglastbatch 是否是当前组织最后一批
     * periodlastbatch 当前组织当前期间是否是最后一批
     */
    @Override
    public DataSet getQueryBatchBy() {
        // The field order must match the Object[] rows built below: the two last-batch flags
        // first, then org, period and asset type.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("orglastbatch", DataType.BooleanType),
                new Field("periodlastbatch", DataType.BooleanType),
                new Field("org", DataType.LongType),
                new Field("bizperiod", DataType.LongType),
                new Field("assettype", DataType.LongType)
        });
        // Periods whose ids lie between the start and end period ids inclusive, read in ascending
        // id order. Each batch row covers exactly one of them.
        DynamicObjectCollection periodColl = QueryServiceHelper.query(algoKey, "bd_period", "id",
                new QFilter[]{
                        new QFilter("id", ">=", startPeriodId),
                        new QFilter("id", "<=", endPeriodId)
                }, "id asc");
        // Removing the grand-total key, and below each org and org-period key, makes a rerun of
        // the same pageId start from empty subtotals.
        String cacheKeyPrefix = getCacheKeyPrefix();
        String cacheAllOrgSumIdKey = cacheKeyPrefix + ".all.org.sum";
        removeCache(cacheAllOrgSumIdKey);

        // Set of orgs with batching enabled for this report and depreciation use; orgs outside it
        // get one batch per period with asset type 0.
        Set<Long> enableBatchOrgs = FaBillParamUtils.isRptEnableBatch("fa_rpt_depreciation", orgIds, depreUseId);

        List<Object[]> batchDataList = new ArrayList<>(50);
        // Rows are appended org by org and period by period inside each org. The flag pass below
        // depends on that grouping.
        for (Object org : orgIds) {
            String cacheCurOrgIdKey = cacheKeyPrefix + "." + org;
            removeCache(cacheCurOrgIdKey);
            if (enableBatchOrgs.contains(org)) {
                // 当前组织已启用分批
                List<Long> assetCatList = queryCardUseAssetCat(algoKey, org);
                for (DynamicObject period : periodColl) {
                    // Key format is prefix.org.period, the same format getQueryData reads and
                    // writes for the per-period subtotal.
                    String cacheCurOrgPeriodKey = cacheKeyPrefix + "." + org + "." + period.get("id");
                    removeCache(cacheCurOrgPeriodKey);
                    // An org with no real cards gets a single batch row with asset type 0;
                    // getQueryData adds an asset-category filter only when the type is positive.
                    if (assetCatList.isEmpty()) {
                        batchDataList.add(new Object[]{false, false, org, period.get("id"), 0L});
                        continue;
                    }
                    // One batch per distinct asset category in use, so a period with three
                    // categories is queried in three separate batches.
                    for (Long assetType : assetCatList) {
                        batchDataList.add(new Object[]{false, false, org, period.get("id"), assetType});
                    }
                }
            } else {
                // 当前组织未启用分批
                for (DynamicObject period : periodColl) {
                    String cacheCurOrgPeriodKey = cacheKeyPrefix + "." + org + "." + period.get("id");
                    removeCache(cacheCurOrgPeriodKey);
                    batchDataList.add(new Object[]{false, false, org, period.get("id"), 0L});
                }
            }
        }
        // Each row's flags are set by comparing it with the next row. For the rows (A,p1), (A,p2),
        // (B,p1), row 0 becomes period-last because its period changes, and row 1 becomes both
        // org-last and period-last because its org changes. Row 2 is handled after the loop.
        for (int i = 0; i < batchDataList.size() - 1; i++) {
            Object[] preRow = batchDataList.get(i);
            Object[] curRow = batchDataList.get(i + 1);
            // Orgs are compared first, because a change of org also ends that org's current
            // period.
            if (!preRow[2].equals(curRow[2])) {
                // 两行的组织不相同
                preRow[0] = true;
                preRow[1] = true;
            } else if (!preRow[3].equals(curRow[3])) {
                // 期间不同，上一行是当前组织当前期间最后一批
                preRow[1] = true;
            }
        }
        // The plan must not be empty here. With no orgs or no periods in range, get(-1) throws
        // IndexOutOfBoundsException.
        Object[] lastBatchRow = batchDataList.get(batchDataList.size() - 1);
        // 最后一行是总最后一行，也是当前组织最后一批，也是当前期间最后一批
        lastBatchRow[0] = true;
        lastBatchRow[1] = true;

        // Rows are appended in plan order, which is the order queryBatchData later receives them
        // in and which the cached subtotals assume.
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        for (Object[] data : batchDataList) {
            dataSetBuilder.append(data);
        }
        DataSet dataSet = dataSetBuilder.build();
        // One row per batch means each plan row becomes exactly one queryBatchData call.
        IReportBatchQueryInfo reportBatchQueryInfo = queryParam.byBatchInfo();
        reportBatchQueryInfo.setCountPerBatch(1);
        return dataSet;
    }


    /**
     * Reads the plan row's org, period, asset type and the two flags, then delegates using the
     * instance's queryParam and select. totalLastBatch comes from the caller, not from the row.
     */
    @Override
    public DataSet queryBatchData(Row row, boolean totalLastBatch) {
        long curOrgId = row.getLong("org");
        long curPeriodId = row.getLong("bizperiod");
        boolean orgLastBatch = row.getBoolean("orglastbatch");
        boolean periodLastBatch = row.getBoolean("periodlastbatch");
        long curAssetType = row.getLong("assettype");

        return getQueryData(queryParam, select, curOrgId, curPeriodId, curAssetType,
                orgLastBatch, periodLastBatch, totalLastBatch);

    }

    /**
     * Builds the detail rows for one org, period and asset-type batch, then unions in subtotal
     * rows according to the three last-batch flags. It reads and updates the cached running sums
     * under getCacheKeyPrefix.
     */
    @Override
    public DataSet getQueryData(ReportQueryParam queryParam, Object select, long curOrgId, long curPeriodId,
                                long curAssetType, boolean orgLastBatch, boolean periodLastBatch, boolean totalLastBatch) {

        QFilter filters;

        // Default mode keeps cards whose business period is this period, that have not ended, and
        // whose monthly depreciation is non-zero. Show-all mode keeps every card that started on
        // or before the period and ends after it.
        if (!isShowAllCard) {
            QFilter fend = new QFilter("endperiod", ">", curPeriodId);
            QFilter fperiod = new QFilter("bizperiod", "=", curPeriodId);
            QFilter fmonthdepre = new QFilter("monthdepre", "!=", 0);
            filters = fend.and(fperiod).and(fmonthdepre);
        } else {
            QFilter fperiod = new QFilter("bizperiod", "<=", curPeriodId);
            QFilter fendPeriod = new QFilter("endperiod", ">", curPeriodId);
            filters = fperiod.and(fendPeriod);
        }
        // getQueryFileds returns a fresh set on each call, so adding the caller's fields does not
        // leak into later batches.
        Set<String> listFields = getQueryFileds();

        listFields.addAll(select == null ? new HashSet<>(0) : (Set<String>) select);  // 设置查询字段
        // Builds the select list by stripping the brackets from the set's toString. For example,
        // [a x, b] becomes "id,a x, b".
        String listFieldStrs = listFields.toString();
        String strFields = "id," + listFieldStrs.substring(1, listFieldStrs.length() - 1);

        // Filters on every selected org. The inner join with queryPeriodCardId below, which is
        // limited to curOrgId, narrows the rows to the current org.
        QFilter forg = new QFilter("org", "in", orgIds);
        QFilter fdepreUse = new QFilter("depreuse", "=", depreUseId);
        // Asset books for all selected orgs under this depreciation use; at least one must exist,
        // because the next lines read index 0.
        Map<Object, DynamicObject> assetbooksMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", "id, basecurrency, startperiod",
                new QFilter[]{forg, fdepreUse});
        DynamicObject[] assetbooks = assetbooksMap.values().toArray(new DynamicObject[0]);
        basecurrencyId = assetbooks[0].getLong("basecurrency.id");
        Map<Long, Integer> assetBookId2StartPeriodYearMap = new HashMap<>(assetbooks.length);
        // 取查询范围内资产账簿的期初期间年度 作为默认折旧年度
        for (DynamicObject assetbook : assetbooks) {
            // One period-year lookup per book. The resulting map supplies the year for cards whose
            // own year is 0 in handelInitFinCardData.
            long startPeriodId = assetbook.getLong("startperiod.id");
            int yearByStartPeriod = getYearByPeriodId(startPeriodId);
            long assetBookId = assetbook.getLong("id");
            assetBookId2StartPeriodYearMap.put(assetBookId, yearByStartPeriod);
            long tempBasecurrency = assetbook.getLong("basecurrency.id");
            if (this.basecurrencyId != tempBasecurrency)  {
                hasSumbasecurrency = false;
            }
        }
        // 获取变动期间对应的卡片ID
        long t1 = System.currentTimeMillis();
        // Yields period_1, period_1_number and period_year for each finance card active in
        // curPeriodId; the join below uses it to restrict and label the card rows.
        DataSet finCardDataSet = queryPeriodCardId(curOrgId, curPeriodId, curAssetType);
        long t2 = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("sql query const line 139 time={}", t2 - t1);
        }
        // Mapping from each asset category to its top-level ancestor, used to replace the card's
        // category.
        DataSet rootLeafCategory = getRootCategorys();

        // 获取查询的变动数据
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(forg);
        filterList.add(fdepreUse);
        filterList.add(filters);
        // The same common filter is also translated to SQL in queryPeriodCardId, so both sides of
        // the later join see the same card set.
        if (filterInfo.getCommFilter("fa_card_fin") != null) {
            filterList.add(filterInfo.getCommFilter("fa_card_fin"));
        }
        if (curAssetType > 0L) {
            filterList.add(new QFilter("assetcat", "=", curAssetType));
        }
        DataSet querySet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", strFields, filterList.toArray(new QFilter[0]), null);
        // Drops category from the kept columns and brings in rootastid under that name, so every
        // card reports its root category. A category missing from the map yields null.
        List<String> fieldsByDataSet = getFieldsByDataSet(querySet);
        fieldsByDataSet.remove("category");
        querySet = querySet.leftJoin(rootLeafCategory).on("category", "astid").select(fieldsByDataSet.toArray(new String[0]), new String[]{"rootastid category"}).finish();
        long t3 = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("sql query const line 144 time={}", t3 - t2);
        }
        // Reduces each "source alias" entry to the name it has in the dataset. For example,
        // "monthdepre actual_depreciation" becomes actual_depreciation, and "number" stays number.
        List<String> lst = new ArrayList<>(listFields.size());
        for (String field : listFields) {
            String[] split = field.trim().split(" ");
            if (split.length > 1) {
                lst.add(split[1]);
            } else {
                lst.add(split[0]);
            }
        }
        // Replaces the plain column with an expression that gives 0 when the card's business
        // period is later than the joined period.
        lst.remove("actual_depreciation");
        lst.add("(case when bizperiod > period_1 then 0 else actual_depreciation end) actual_depreciation");
        // Inner join on finance card id, so cards without a matching active period row drop out.
        // The period columns come from the left side.
        querySet = finCardDataSet.join(querySet).on("fincardid", "id")
                .select(new String[]{"period_1", "period_1_number", "period_year"}, lst.toArray(new String[0])).finish();

        // 用账簿期初期间年度替换为0的年度
        DataSet assetBookId2StartPeriodYearDataSet = getAssetBookId2StartPeriodYearDataSet(assetBookId2StartPeriodYearMap);
        // Adds the asset-book year lookup, so rows with year 0 take their book's start-period
        // year.
        querySet = handelInitFinCardData(querySet, assetBookId2StartPeriodYearDataSet);


        if (!isShowAllCard) {
            // Repeats the default-mode rule on the joined data: only the row for the card's own
            // business period survives.
            querySet = querySet.filter("period_1 = bizperiod");
        }

        if (isShowAllCard) {
            // In show-all mode, adjustment periods after the start period and up to the end period
            // are collected. The lower bound is strict, so the start period itself is never
            // excluded.
            QFilter isAudit = new QFilter("isadjustperiod", "=", true);
            QFilter begin = new QFilter("id", ">", startPeriodId);
            QFilter end = new QFilter("id", "<=", endPeriodId);
            StringBuilder sb = new StringBuilder();
            DataSet periodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_period", "id", new QFilter[]{isAudit, begin, end}, null);
            while (periodDs.hasNext()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(periodDs.next().getLong("id"));

            }
            if (sb.length() > 0) {
                String periods = sb.toString();
                // Period ids are inlined into the filter expression as comma-separated numbers;
                // when none are found, no filter is added.
                querySet = querySet.filter("period_1 not in (" + periods + ")");
            }

        }

        // 查询Clear数据
        DataSet clearDataSet = getClearDataSet(true, curOrgId, curPeriodId);

        // 查询资产分割数据
        DataSet splitDataSet = getSplitDataSet(true, curOrgId, curPeriodId);


        // Re-projects the clear dataset onto its own aliases; the same list is passed to
        // dealQuerySet.
        List<String> clearFields = getFieldsByDataSet(clearDataSet);
        clearDataSet = clearDataSet.select(clearFields.toArray(new String[0]));

        if (querySet != null) {
            // Left join on period and card master id, so cards without a clear bill in this period
            // keep null clear columns. c_isclearall and c_assetvalue feed the CASE logic in
            // dealQuerySet.
            querySet = querySet.leftJoin(clearDataSet).on("period_1", "c_clearperiod").on("masterid", "c_masterid")
                    .select(getFieldsByDataSet(querySet).toArray(new String[0]), new String[]{"c_addupdepre", "c_isclearall", "c_assetvalue"}).finish();

            // 查询重新开始使用数据
            DataSet rsClearDataSet = getReStartClrDataSet(true, curOrgId, curPeriodId);

            // Restart-of-use data for the same period and master; r_startdate is compared with
            // period_1 inside the accumulated-depreciation expression.
            querySet = querySet.leftJoin(rsClearDataSet).on("period_1", "r_startdate").on("masterid", "r_masterid")
                    .select(getFieldsByDataSet(querySet).toArray(new String[0]), new String[]{"r_startdate", "r_isclearall"}).finish();

            // 变动数据关联资产分割数据
            querySet = querySet.leftJoin(splitDataSet).on("period_1", "s_fsplitperiod").on("masterid", "s_masterid")
                    .select(getFieldsByDataSet(querySet).toArray(new String[0]), new String[]{"change_addupdepre"}).finish();

            // Year of every full-clear bill up to this period. A card with a full clear keeps only
            // rows whose period year equals that clear year.
            DataSet isClearAllClearBillDataSet = getIsClearAllClearBillDataSet(curOrgId, curPeriodId);
            querySet = querySet.leftJoin(isClearAllClearBillDataSet).on("masterid", "c_all_masterid")
                    .select(getFieldsByDataSet(querySet).toArray(new String[0]), new String[]{"c_all_clearyear"}).finish();
            // Rows without any full-clear bill have a null year and pass unchanged.
            querySet = querySet.filter("period_year = c_all_clearyear or c_all_clearyear is null");
            // Removes rows after a card's clear period when no year depreciation was booked; a
            // clearperiod of 0 means not cleared.
            querySet = querySet.filter("not (clearperiod != 0 and year_depreciation = 0 and period_1 > clearperiod)");
            // masterid and c_all_clearyear served only as join and filter keys and are dropped
            // before the amount columns are derived.
            querySet = querySet.removeFields(new String[]{"masterid"});
            querySet = querySet.removeFields(new String[]{"c_all_clearyear"});

            List<String> fields = getFieldsByDataSet(querySet);
            fields.remove("change_addupdepre");
            // Turns the null left by the split join into 0, so the arithmetic in dealQuerySet does
            // not become null.
            fields.add("case when change_addupdepre is null then cast(0 as Long) else change_addupdepre end as change_addupdepre");
            // summarytype 0 marks detail rows; the subtotal rows from getCurrentBatchSum carry
            // SumFlagEnum.TOTAL's index instead.
            fields.add("0 summarytype");
            querySet = querySet.select(fields.toArray(new String[0]));
            querySet = dealQuerySet(querySet, clearFields.toArray(new String[0]));
            querySet = querySet.orderBy(new String[]{"bizperiod asc", "number"});
        } else {
            return querySet;
        }

        // Subtotal of this batch grouped by org, org name, period and base currency. Only the
        // first group row is kept in batchSumRow.
        DataSet curSumDataSet = getCurrentBatchSum(querySet, "orgPeriod");
        Row batchSumRow = null;
        if (curSumDataSet.hasNext()) {
            batchSumRow = curSumDataSet.next();
        }

        // All three cached ids are read before anything is written. The last-batch branches below
        // therefore see the sums as they were before this batch and add batchSumRow to them
        // themselves.
        String cacheKeyPrefix = getCacheKeyPrefix();
        String cacheCurOrgIdKey = cacheKeyPrefix + "." + curOrgId;
        String cacheOrgDataSetId = getFromCache(cacheCurOrgIdKey, String.class);
        String cacheCurOrgPeriodKey = cacheKeyPrefix + "." + curOrgId + "." + curPeriodId;
        String cacheOrgPeriodDataSetId = getFromCache(cacheCurOrgPeriodKey, String.class);
        String cacheAllOrgSumIdKey = cacheKeyPrefix + ".all.org.sum";
        String cacheAllOrgSumDataSetId = getFromCache(cacheAllOrgSumIdKey, String.class);

        // 分期间合计
        if (StringUtils.isEmpty(cacheOrgPeriodDataSetId)) {
            // First batch of this org and period: the one-row subtotal is cached and its id
            // stored. An empty batch stores nothing.
            DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(curSumDataSet.getRowMeta());
            if (Objects.nonNull(batchSumRow)) {
                dataSetBuilder.append(batchSumRow);
                CachedDataSet cacheDataSet = dataSetBuilder.build().cache(CacheHint.getDefault());
                putCacheData(cacheCurOrgPeriodKey, cacheDataSet.getCacheId());
            }
        } else {
            // Later batches of the same org and period prepend this batch's row to the cached
            // rows. The rows are summed only when read back.
            CachedDataSet lastCacheDataSet = Algo.getCacheDataSet(cacheOrgPeriodDataSetId);
            List<Row> rowList = lastCacheDataSet.getList(0, lastCacheDataSet.getRowCount());
            DataSetBuilder sumDataSetBuilder = Algo.create(algoKey).createDataSetBuilder(lastCacheDataSet.getRowMeta());
            if (Objects.nonNull(batchSumRow)) {
                sumDataSetBuilder.append(batchSumRow);
                rowList.forEach(sumDataSetBuilder::append);
                DataSet build = sumDataSetBuilder.build();
                CachedDataSet newCacheDataSet = build.cache(CacheHint.getDefault());
                putCacheData(cacheCurOrgPeriodKey, newCacheDataSet.getCacheId());
            }
        }

        // 按组织合计
        if (StringUtils.isEmpty(cacheOrgDataSetId)) {
            // The org-level entry starts as this batch's row and is re-summed on each later batch
            // through mergeDataSet, so it stays a single running-total row.
            DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(curSumDataSet.getRowMeta());
            if (Objects.nonNull(batchSumRow)) {
                dataSetBuilder.append(batchSumRow);
                CachedDataSet cacheDataSet = dataSetBuilder.build().cache(CacheHint.getDefault());
                putCacheData(cacheCurOrgIdKey, cacheDataSet.getCacheId());
            }
        } else {
            if (Objects.nonNull(batchSumRow)) {
                DataSet build = mergeDataSet(batchSumRow, cacheOrgDataSetId, "org");
                CachedDataSet newCacheDataSet = build.cache(CacheHint.getDefault());
                putCacheData(cacheCurOrgIdKey, newCacheDataSet.getCacheId());
            }
        }

        // 当前期间最后一批，追加汇总
        if (periodLastBatch) {
            if (StringUtils.isNotEmpty(cacheOrgPeriodDataSetId)) {
                DataSet build = mergeDataSet(batchSumRow, cacheOrgPeriodDataSetId, "orgPeriod");
                querySet = querySet.union(build);
            } else {
                DataSet orgPeriod = getCurrentBatchSum(querySet, "orgPeriod");
                querySet = querySet.union(orgPeriod);
            }
            // 正常一组织1期间 只要一批 这里清除，只记录当前批次的
            removeCache(cacheCurOrgPeriodKey);
        }
        // 当前组织最后一批，追加按组织汇总数据并合计
        if (orgLastBatch) {

            // 组织汇总
            DataSet orgSum;
            // cacheOrgDataSetId was read before this batch's update, so mergeDataSet adds
            // batchSumRow once, giving the org total across all its batches.
            if (StringUtils.isNotEmpty(cacheOrgDataSetId)) {
                orgSum = mergeDataSet(batchSumRow, cacheOrgDataSetId, "org");
            } else {
                DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(curSumDataSet.getRowMeta());
                if (Objects.nonNull(batchSumRow)) {
                    dataSetBuilder.append(batchSumRow);
                }
                // Regroups by org, which relabels the row's number column as the org subtotal.
                orgSum = getCurrentBatchSum(dataSetBuilder.build(), "org");
            }

            // 期初、期末金额影响统计结果，置0
            orgSum = orgSum.select(querySet.getRowMeta().getFieldNames());
            // The end list includes year_depreciation, so only the current-period movement columns
            // keep their sums in the org subtotal row.
            List<String> beginFields = getAmountFields("begin");
            for (String beginField : beginFields) {
                orgSum = orgSum.removeFields(beginField).addField("0", beginField);
            }

            List<String> endFields = getAmountFields("end");
            for (String endField : endFields) {
                orgSum = orgSum.removeFields(endField).addField("0", endField);
            }
            // 组织汇总数据缓存
            if (StringUtils.isEmpty(cacheAllOrgSumDataSetId)) {
                DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(curSumDataSet.getRowMeta());
                if (orgSum.hasNext()) {
                    dataSetBuilder.append(orgSum.copy().next());
                }
                CachedDataSet cacheDataSet = dataSetBuilder.build().cache(CacheHint.getDefault());
                putCacheData(cacheAllOrgSumIdKey, cacheDataSet.getCacheId());
            } else {
                CachedDataSet lastCacheDataSet = Algo.getCacheDataSet(cacheAllOrgSumDataSetId);
                List<Row> rowList = lastCacheDataSet.getList(0, lastCacheDataSet.getRowCount());
                DataSetBuilder sumDataSetBuilder = Algo.create(algoKey).createDataSetBuilder(lastCacheDataSet.getRowMeta());
                if (orgSum.hasNext()) {
                    sumDataSetBuilder.append(orgSum.copy().next());
                }
                rowList.forEach(sumDataSetBuilder::append);
                DataSet allOrgSum = sumDataSetBuilder.build();
                CachedDataSet newCacheDataSet = allOrgSum.cache(CacheHint.getDefault());
                putCacheData(cacheAllOrgSumIdKey, newCacheDataSet.getCacheId());
            }
            // Re-read so that the totalLastBatch check below also sees an entry written just now
            // by the first or only org.
            cacheAllOrgSumDataSetId = getFromCache(cacheAllOrgSumIdKey, String.class);
            querySet = querySet.union(orgSum);
            // Clears the org key so a later rerun under the same key starts fresh.
            removeCache(cacheCurOrgIdKey);
        }

        // The grand total needs both the final batch and a cached org list, so it appears only if
        // the final batch is also some org's last batch.
        if (totalLastBatch && StringUtils.isNotEmpty(cacheAllOrgSumDataSetId)) {
            // 汇总所有组织的汇总数据
            CachedDataSet lastCacheDataSet = Algo.getCacheDataSet(cacheAllOrgSumDataSetId);
            DataSetBuilder sumDataSetBuilder = Algo.create(algoKey).createDataSetBuilder(lastCacheDataSet.getRowMeta());
            List<Row> rowList = lastCacheDataSet.getList(0, lastCacheDataSet.getRowCount());
            rowList.forEach(sumDataSetBuilder::append);
            DataSet build = sumDataSetBuilder.build();
            // Regrouping the per-org rows by base currency yields one TOTAL row per currency.
            // Their begin and end columns stay 0, because the org rows were zeroed before caching.
            DataSet total = getCurrentBatchSum(build, "total");
            total = total.select(querySet.getRowMeta().getFieldNames());
            querySet = querySet.union(total);
            // Leaves no grand-total entry behind for this page once the report is complete.
            removeCache(cacheAllOrgSumIdKey);
        }

        return querySet;
    }

    /**
     * Left-joins each row to its book's start-period year by assetbook id, then rewrites year so
     * that 0 becomes that year. For example, a card with year 0 in a book that starts in year Y
     * ends up with year Y, while other years are kept. The helper column is removed before
     * returning.
     */
    @Override
    public DataSet handelInitFinCardData(DataSet querySet, DataSet assetBookId2StartPeriodYearDataSet) {

        querySet = querySet.leftJoin(assetBookId2StartPeriodYearDataSet)
                .on("assetbook", "id")
                .select(querySet.getRowMeta().getFieldNames(), new String[]{"assetBookStartPeriodYear"})
                .finish();
        // Every column except year, so year can be re-added as the CASE expression under the same
        // name.
        List<String> noYearFieldList = Arrays.stream(querySet.getRowMeta().getFields()).map(Field::getName).filter(name -> !"year".equals(name)).collect(Collectors.toList());

        noYearFieldList.add("case when year = 0 then assetBookStartPeriodYear else year end year");

        querySet = querySet.select(noYearFieldList.toArray(new String[0]));
        querySet = querySet.removeFields("assetBookStartPeriodYear");

        return querySet;

    }

    /**
     * Turns the book-id to start-year map into a two-column dataset, one row per entry, for the
     * join in handelInitFinCardData.
     */
    @Override
    public DataSet getAssetBookId2StartPeriodYearDataSet(Map<Long, Integer> assetBookId2StartPeriodYearMap) {
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("id", DataType.LongType)
                , new Field("assetBookStartPeriodYear", DataType.IntegerType)});

        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        assetBookId2StartPeriodYearMap.forEach((assetBookId, startPeriodYear) -> {
            dataSetBuilder.append(new Object[]{
                    assetBookId, startPeriodYear
            });
        });
        return dataSetBuilder.build();
    }

    /**
     * Appends bef_adjust_depreciation and aft_adjust_depreciation to each row. The values come
     * from approved adjustment bills keyed "period_realcard": for example, period 10 and card 7
     * give the key "10_7". Rows without a bill copy actual_depreciation into both columns.
     */
    @Override
    public DataSet processRowData(DataSet dataSet) {
        // Loaded once per call; the map function reuses it for every row.
        Map<String, Map<String, BigDecimal>> finCardIdToDepreciation = getDepAdjustData(queryParam);
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                // The output meta is the input fields followed by the two new columns, and the
                // loop below fills values in exactly that order.
                RowMeta rowMeta = getResultRowMeta();
                String[] fieldNames = rowMeta.getFieldNames();
                Map<String, Object> updateFieldMap = new HashMap<>(fieldNames.length);
                // A null period or card yields key part 0, which matches no bill, so such rows
                // keep actual_depreciation.
                long periodId = row.get("period") == null ? 0 : row.getLong("period");
                long realCardId = row.get("realcard") == null ? 0 : row.getLong("realcard");
                String key = periodId + "_" + realCardId;
                Map<String, BigDecimal> depData = finCardIdToDepreciation.get(key);
                // 调整前折旧金额
                if (depData == null) {
                    updateFieldMap.put("bef_adjust_depreciation", row.getBigDecimal("actual_depreciation"));
                    updateFieldMap.put("aft_adjust_depreciation", row.getBigDecimal("actual_depreciation"));
                } else {
                    updateFieldMap.put("bef_adjust_depreciation", depData.get("bef_adjust_depreciation"));
                    // 调整后折旧金额
                    updateFieldMap.put("aft_adjust_depreciation", depData.get("aft_adjust_depreciation"));
                }
                List<Object> rowData = new ArrayList<>();
                // Input columns are copied by name; only the two added names are taken from the
                // computed map.
                for (String fieldName : fieldNames) {
                    if (updateFieldMap.containsKey(fieldName)) {
                        rowData.add(updateFieldMap.get(fieldName));
                    } else {
                        rowData.add(row.get(fieldName));
                    }
                }
                return rowData.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                Field[] sourceFields = dataSet.getRowMeta().getFields();
                List<Field> newFields = new ArrayList<>(sourceFields.length);
                newFields.addAll(Arrays.asList(sourceFields));
                newFields.add(new Field("bef_adjust_depreciation", DataType.BigDecimalType));
                newFields.add(new Field("aft_adjust_depreciation", DataType.BigDecimalType));
                return new RowMeta(newFields.toArray(new Field[0]));
            }
        });
    }

    /**
     * Reads the report filter into fields once. q_org must be present, because its collection is
     * iterated without a null check.
     */
    private void initParam() {
        filterInfo = queryParam.getFilter();
        this.depreUseId = filterInfo.getLong("depreuse");
        this.startPeriodId = filterInfo.getLong("period_start");
        this.endPeriodId = filterInfo.getLong("period_end");

        this.orgIds = new LinkedList<>();
        DynamicObjectCollection orgList = filterInfo.getDynamicObjectCollection("q_org");
        for (DynamicObject org : orgList) {
            orgIds.add(org.getPkValue());
        }
        if ("sum".equals(filterInfo.getString("display"))) {
            isSumShow = true;
        }
        if ("1".equals(filterInfo.getString("sum_method"))) {
            isCategory = true;
        }
        // An unchecked showexcept0 means every card is shown, including cards with zero
        // depreciation.
        if (!filterInfo.getBoolean("showexcept0")) {
            isShowAllCard = true;
        }

        // pageId scopes the shared cache keys, so batch callers must pass one in custom params.
        if (batchQuery) {
            Map<String, Object> customParam = queryParam.getCustomParam();
            if (!customParam.containsKey(PARAM_PAGE_ID)) {
                throw new KDBizException(ResManager.loadKDString("启用分批查询，请传入pageId。", "DepreciationRptQueryServiceImpl_0", "fi-fa-business", new Object[0]));
            }
            this.pageId = (String) customParam.get(PARAM_PAGE_ID);
        }
    }

    /**
     * 查询真实卡片使用的资产类别
     *
     * @param algoKey
     * @param orgPk
     * @return
     */
    private List<Long> queryCardUseAssetCat(String algoKey, Object orgPk) {
        // Distinct asset-category ids of the org's real cards, with the org bound as a parameter;
        // the list is empty when the org has no cards.
        SqlBuilder queryRealCardSql = new SqlBuilder();
        queryRealCardSql.append("select distinct fassetcatid from t_fa_card_real where forgid = ?;", new Object[]{orgPk});
        DataSet realCardDataSet = DB.queryDataSet(algoKey, DBRoute.of("fa"), queryRealCardSql);
        List<Long> assetCatList = new ArrayList<>(10);
        for (Row row : realCardDataSet) {
            assetCatList.add(row.getLong("fassetcatid"));
        }
        return assetCatList;
    }


    /**
     * 获取查询字段
     *
     * @return
     */
    @Override
    public Set<String> getQueryFileds() {
        // Each entry is "source alias" or a bare name. The aliases, such as actual_depreciation
        // and original_value_end_1, are the names that the CASE expressions in dealQuerySet and
        // the subtotal code refer to. Being a HashSet, its column order is not fixed.
        Set<String> selFields = new HashSet<>(24);

        selFields.add("assetbook");
        selFields.add("assetbook.basecurrency basecurrency");
        selFields.add(Fa.dot("period", "number"));

        selFields.add("assetcat category");
        selFields.add(Fa.dot("assetcat", "level"));

        selFields.add("org.name orgname");
        selFields.add("org org");
        selFields.add("number");

        selFields.add("realcard realcard");

        selFields.add(Fa.dot("realcard", "assetname"));
        selFields.add(Fa.dot("realcard", "assetcat"));

        selFields.add("id fid");
        selFields.add("preusingamount prepare_use_amount");

        selFields.add("depredamount depreciation_amount");
        selFields.add("depremethod depreciation_method");

        selFields.add(Fa.dot("depremethod", "name") + " " + Fa.dot("depreciation_method", "name"));
        selFields.add("monthdeprerate depreciation_rate");
        selFields.add("monthorigvalchg original_adjust");

        selFields.add("monthaccumdeprechg");  // 月累计折旧变动额

        selFields.add("monthdepre actual_depreciation");  // 实际提折旧额

        // 增加年累计折旧
        selFields.add("addupyeardepre year_depreciation");

        selFields.add("monthdeprechg depre_adjust");

        selFields.add("originalval original_value_end_1");
        selFields.add("accumdepre accumulated_depre_end_1");
        selFields.add("networth net_value_end");

        selFields.add("decval depre_reserves_end");
        selFields.add("netamount net_amount_end");

        selFields.add("realcard.masterid masterid");
        selFields.add("period accountperiod");

        selFields.add("bizperiod bizperiod");

        selFields.add("clearperiod clearperiod");
        selFields.add("endperiod endperiod");

        selFields.add("bizperiod.periodyear year");
        return selFields;
    }

    /**
     * Raw SQL that pairs the single period curPeriodId, selected by an id range from it to itself,
     * with every finance card of the org and depreciation use that is active then: business period
     * on or before it and end period after it. The numeric ids are appended directly into the
     * text.
     */
    private DataSet queryPeriodCardId(long curOrgId, long curPeriodId, long curAssetTypeId) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select t1.fid period_1, t1.fnumber  period_1_number , t1.fperiodyear period_year, t2.fid fincardid ");
        sqlBuilder.append(" from")
                .append(" (select fid, fnumber, fperiodyear from t_bd_period ")
                .append(" where fid >=").append(curPeriodId)
                .append(" and fid <=").append(curPeriodId).append(") t1");
        sqlBuilder.append(" inner join ").append(" (select a.fid,a.fbizperiodid,a.fendperiodid from t_fa_card_fin a");
        QFilter finFilter = filterInfo.getCommFilter("fa_card_fin");
        if (finFilter != null) {
            sqlBuilder.append(", t_fa_card_real b, t_fa_assetcategory c");
            sqlBuilder.append(" where 1=1");
            // Works on a copy, because replaceFilterProperty rewrites properties in place and
            // getQueryData still needs the original filter for its ORM query.
            finFilter = finFilter.copy();
            replaceFilterProperty(finFilter);
            // The aliases b and c are the real-card and category tables that replaceFilterProperty
            // maps filter properties onto.
            sqlBuilder.append(" and  a.frealcardid = b.fid and a.fassetcatid = c.fid");
            sqlBuilder.append(" and (").append(finFilter.toString()).append(")");
        } else {
            sqlBuilder.append(" where 1=1");
        }
        sqlBuilder.append(" and a.forg = ").append(curOrgId).append(" and a.fdepreuseid=").append(depreUseId);
        if (curAssetTypeId > 0L) {
            sqlBuilder.append(" and a.fassetcatid=").append(curAssetTypeId);
        }
        sqlBuilder.append(") t2");

        // The period row joins each card that started on or before it and ends after it.
        sqlBuilder.append(" on t2.fbizperiodid <= t1.fid and t2.fendperiodid > t1.fid");
        return DB.queryDataSet(algoKey, faRoute, sqlBuilder.toString());
    }

    /**
     * 获取资产种类在一级分类下的映射
     */
    private DataSet getRootCategorys() {
        Map<Long, LinkedList<Long>> rootLeafs = new HashMap<>(12);
        Map<Object, DynamicObject> categoriesMap = BusinessDataServiceHelper.loadFromCache("fa_assetcategory",
                "id,parent", null);
        DynamicObject[] categories = categoriesMap.values().toArray(new DynamicObject[0]);
        // id - parentId
        Map<Long, Long> tempMap = new HashMap<>(20);
        for (int i = 0, length = categories.length; i < length; i++) {
            Long id = categories[i].getLong("id");
            Long parent = categories[i].getLong("parent.id");
            // A null or 0 parent marks a top-level category, stored as null so getRootCategory
            // stops there.
            if (parent == null || parent == 0) {
                parent = null;
            }
            tempMap.put(id, parent);
        }

        Field[] fields = {new Field("astid", DataType.LongType),
                new Field("rootastid", DataType.LongType)};

        DataSetBuilder builder = Algo.create("fi.fa.FadeprecationQuery").createDataSetBuilder(new RowMeta(fields));
        for (Map.Entry<Long, Long> entry : tempMap.entrySet()) {
            Long key = entry.getKey();
            Long value = entry.getValue();
            Object[] row = new Object[2];
            row[0] = key;
            if (value == null) {
                row[1] = key;
                LinkedList<Long> tempList = rootLeafs.get(key);
                if (tempList != null) {
                    tempList.add(key);
                } else {
                    tempList = new LinkedList<>();
                    tempList.add(key);
                    rootLeafs.put(key, tempList);
                }
            } else {
                // Follows parents up the id-to-parent map until it reaches an id without a parent.
                Long rootid = getRootCategory(key, tempMap);
                row[1] = rootid;
                LinkedList<Long> tempList = rootLeafs.get(rootid);
                if (tempList != null) {
                    tempList.add(key);
                } else {
                    tempList = new LinkedList<>();
                    tempList.add(key);
                    rootLeafs.put(rootid, tempList);
                }
            }
            builder.append(row);
        }
        DataSet astDataSet = builder.build();
        return astDataSet;
    }

    /**
     * Completed clear-bill entries ('C' status) with accumulated depreciation, value, reserves and
     * clear flag, keyed by clear period and card master id. Batch mode limits them to one period
     * and org, otherwise to the full period range and all selected orgs.
     */
    @Override
    public DataSet getClearDataSet(boolean queryByBatch, long curOrgId, long curPeriodId) {
        String selectFileds = "A.faddupdepre as c_addupdepre,A.fassetvalue as c_assetvalue,A.fdepreuseid as c_depreuse,A.fdecval as c_decval," +
                "A.fnetamount as c_netamount,A.fisclearall as c_isclearall,B.fclearperiodid as c_clearperiod,C.fmasterid as c_masterid";

        String sql = "select " + selectFileds + " from T_FA_CLRBILLENTRY_D A left join T_FA_CLRBILL B on A.fid = B.fid left join T_FA_CARD_REAL C on C.fid = A.frealcardid ";

        Object[] params = null;
        if (queryByBatch) {
            sql += " where B.fbillstatus = 'C' and B.fclearperiodid=?  and B.forgid = ? and A.fdepreuseid = ?";
            params = new Object[]{curPeriodId, curOrgId, depreUseId};
        } else {
            // The org ids are inlined through getOrgIds; an empty org list would leave the IN list
            // empty.
            sql += " where B.fbillstatus = 'C' and B.fclearperiodid>=? and B.fclearperiodid<=? and B.forgid in (" + getOrgIds() + ") and A.fdepreuseid = ?";
            params = new Object[]{startPeriodId, endPeriodId, depreUseId};
        }
        return DB.queryDataSet(algoKey, faRoute, sql, params);
    }

    /**
     * Completed split bills with their split period and the resulting card's master id. When a
     * split entry stays on the original card, change_addupdepre is its accumulated depreciation
     * minus the original entry's; otherwise it is the whole amount. Unlike the clear queries,
     * there is no depreciation-use condition.
     */
    @Override
    public DataSet getSplitDataSet(boolean queryByBatch, long curOrgId, long curPeriodId) {
        //获取变动后累计折旧 用来获取拆分前后累计折旧以调整变动数据中的累计折旧
        String aftSplitFileds = "B.fsplitperiod as s_fsplitperiod,C.fid as s_realcardid,C.fmasterid as s_masterid," +
                "D.faccumdepre as D_accumdepre,A.faccumdepre as a_addupdepre,(case when A.frealcardid =D.frealcardid then A.faccumdepre-D.faccumdepre else A.faccumdepre end) as change_addupdepre";
        String sql = "select " + aftSplitFileds + " from t_fa_assetsplitentry_d A left join t_fa_assetsplitentry D on A.fentryid = D.fentryid left join t_fa_assetsplitbill B on D.fid = B.fid left join T_FA_CARD_REAL C on C.fid = A.frealcardid ";
        Object[] params = null;
        if (queryByBatch) {
            sql += " where B.fbillstatus = 'C' and  B.fsplitperiod=? and B.forgid = ?";
            params = new Object[]{curPeriodId, curOrgId};
        } else {
            sql += " where B.fbillstatus = 'C' and  B.fsplitperiod>=? and B.fsplitperiod<=? and B.forgid in (" + getOrgIds() + ")";
            params = new Object[]{startPeriodId, endPeriodId};
        }
        return DB.queryDataSet(algoKey, faRoute, sql, params);
    }

    /**
     * Restart-of-use bills by restart period and card master, with the depreciation use bound as a
     * parameter; batch mode restricts them to one period and org.
     */
    @Override
    public DataSet getReStartClrDataSet(boolean queryByBatch, long curOrgId, long curPeriodId) {
        String reStartFileds = "B.FRESTARTPERIODID as r_startdate,C.fmasterid as r_masterid,A.fdepreuseid as r_depreuse,A.fisclearall as r_isclearall,A.faddupdepre as r_addupdepre,A.fassetvalue as r_assetvalue,A.fdecval as r_decval,A.fnetamount as r_netamount";
        String sql = "select " + reStartFileds + " from t_fa_clearrsbillentry A left join t_fa_clearrsbill B on A.fid = B.fid left join T_FA_CARD_REAL C on C.fid = A.frealcardid ";
        Object[] params = null;
        if (queryByBatch) {
            sql += " where B.frestartperiodid=? and B.forgid = ? and A.fdepreuseid = ?";
            params = new Object[]{curPeriodId, curOrgId, depreUseId};
        } else {
            sql += " where B.frestartperiodid>=? and B.frestartperiodid<=? and B.forgid in (" + getOrgIds() + ") and A.fdepreuseid = ?";
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Object orgId : orgIds) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append(orgId);
            }
            params = new Object[]{startPeriodId, endPeriodId, depreUseId};
        }
        return DB.queryDataSet(algoKey, faRoute, sql, params);
    }

    /**
     * Completed full-clear entries (fisclearall '1') of the org and depreciation use dated up to
     * and including curPeriodId, each with the year of its clear period.
     */
    private DataSet getIsClearAllClearBillDataSet(long curOrgId, long curPeriodId) {
        String selectFileds = "D.fperiodyear AS c_all_clearyear,C.fmasterid as c_all_masterid";

        String sql = "select " + selectFileds + " from T_FA_CLRBILLENTRY_D A left join T_FA_CLRBILL B on A.fid = B.fid"
                + " left join T_FA_CARD_REAL C on C.fid = A.frealcardid left join t_bd_period D on D.fid = B.fclearperiodid";

        sql += " where B.fbillstatus = 'C' and B.fclearperiodid <= ? and B.forgid = ? and A.fdepreuseid = ? and A.fisclearall = '1'";

        Object[] params = {curPeriodId, curOrgId, depreUseId};
        return DB.queryDataSet(algoKey, faRoute, sql, params);
    }

    /**
     * Rewrites the current-period and end amount columns as CASE expressions on the period, clear
     * and restart columns, then derives the begin columns backwards. For example, end original
     * 1000 with adjust 200 gives begin 800. Accumulated end 500, depreciation 30 and adjust 20
     * give begin 450, and so net begin is 350.
     */
    @Override
    public DataSet dealQuerySet(DataSet querySet, String[] clearFields) {
        final List<String> allFields = getFieldsByDataSet(querySet);

        List<String> curPeriodFields = getAmountFields("curperiod");
        // The current-period names are removed so they can be re-added below as expressions under
        // the same names.
        allFields.removeAll(curPeriodFields);
        //查询区间外的为0
        String caseLess = "case when period_1" + "<" + startPeriodId + " or " + "period_1" + ">bizperiod then 0 else ";
        // Applies only when the accumulated-depreciation change is non-zero and the row is in the
        // card's clear period; in that case the original adjustment is kept as it is.
        String caseMergedLess = "case when monthaccumdeprechg != 0 and period_1 = clearperiod and clearperiod!=0 then original_adjust else ";

        String caseCurPeriod = "case when " + "period_1" + "=accountperiod then ";
        //事务期间>=清理期间 为0
        String clearCaseWhen = "case when " + "period_1" + ">=clearperiod and clearperiod!=0 then ";

        //期间在清理期间保留数据,清理当期事务期间=清理期间=使用期间的，期末原值-部分清理金额
        allFields.add(caseMergedLess + caseLess
                + " case when " + "period_1" + "=clearperiod and clearperiod=accountperiod and clearperiod!=0 then " + "original_value_end_1" + "-c_assetvalue  else "
                + clearCaseWhen + "-" + "original_value_end_1" + " else " + "original_adjust" + " end end end end as " + "original_adjust");

        // Picks the accumulated-depreciation change from the clear flag ('1' full, '0' or '2'
        // partial), whether the row is the account period and whether it is the restart period.
        // The month's own accumulated change is then added when the row is the card's business
        // period.
        String caseDepreAdjust = "(case when period_1=accountperiod and c_isclearall='1' and period_1=r_startdate then change_addupdepre-actual_depreciation else ( case when period_1=accountperiod and c_isclearall='1' then change_addupdepre-actual_depreciation else ( case when period_1=accountperiod and c_isclearall in ('0','2') " +
                "and period_1=r_startdate then change_addupdepre+accumulated_depre_end_1-actual_depreciation else ( case when period_1=accountperiod and c_isclearall in ('0','2') then change_addupdepre+accumulated_depre_end_1-actual_depreciation else ( case when period_1=accountperiod then change_addupdepre+accumulated_depre_end_1-actual_depreciation else ( case when " +
                "c_isclearall='1' and period_1=r_startdate then change_addupdepre+accumulated_depre_end_1 else ( case when c_isclearall='1' then change_addupdepre-accumulated_depre_end_1 else (case when c_isclearall in ('0','2') and period_1=r_startdate then change_addupdepre+c_addupdepre else (case when c_isclearall in ('0','2') then change_addupdepre-c_addupdepre else change_addupdepre+0 end) end) end) end) end) " +
                "end) end) end) end) + (case when period_1 = bizperiod and monthaccumdeprechg != 0 then monthaccumdeprechg else 0 end)";

        // Show-all rows also pass through caseLess, which is why one more " end" closes each
        // expression.
        if (isShowAllCard) {
            allFields.add(caseLess + caseDepreAdjust + " end as " + "accumulated_depre_adjust");
            allFields.add(caseLess + "actual_depreciation" + " end as " + "actual_depreciation");
        } else {
            allFields.add(caseDepreAdjust + " as " + "accumulated_depre_adjust");
            allFields.add("case when period_1>bizperiod then 0 else actual_depreciation end actual_depreciation");

        }

        //需要置0
        allFields.add("case when period_1<" + startPeriodId + " then 0 else " + "depre_adjust" + " end as " + "depre_adjust");

        //年累计折旧：不属于当前年度的置0
        allFields.remove("year_depreciation");
        // Year depreciation becomes 0 for a period before the start whose year differs from the
        // start period's year, and for a non-zero year that differs from the row's period year.
        // getYearByPeriodId runs one query per call.
        allFields.add("case when period_1 != 0 and period_1<" + startPeriodId + " and year!=" + getYearByPeriodId(startPeriodId) + " then 0 when year != 0 and period_year != year then 0  else " + "year_depreciation" + " end as " + "year_depreciation");

        // From the clear period on, the end balances read 0; a clearperiod of 0 means never
        // cleared.
        String caseEnd = "case when " + "period_1" + ">=clearperiod and clearperiod!=0 then 0 else ";
        // The raw _1 columns stay in the set, while these new aliases carry the values shown as
        // end balances.
        allFields.add(caseEnd + "original_value_end_1" + " end as " + "original_value_end");
        allFields.add(caseEnd + "accumulated_depre_end_1" + " end as " + "accumulated_depre_end");
        allFields.remove("net_value_end");
        allFields.add(caseEnd + "net_value_end" + " end as " + "net_value_end");
        allFields.remove("net_amount_end");
        allFields.add(caseEnd + "net_amount_end" + " end as " + "net_amount_end");
        allFields.remove("depre_reserves_end");
        // Reserves are 0 only in the clear period itself, unlike the other end columns, which stay
        // 0 after it as well.
        allFields.add("case when period_1 !=0 and clearperiod = period_1 then 0 else depre_reserves_end end as depre_reserves_end");

        //折旧率转换为百分数
        allFields.remove("depreciation_rate");
        // Scales the rate to a percentage; for example, 0.005 becomes 0.5.
        allFields.add("depreciation_rate*100 depreciation_rate");
        querySet = querySet.select(allFields.toArray(new String[0]));
        // The begin columns are end minus movement, and period falls back to the start period for
        // rows dated before it.
        querySet = querySet.addField("original_value_end-original_adjust", "original_value_begin")
                .addField("accumulated_depre_end-actual_depreciation-accumulated_depre_adjust", "accumulated_depre_begin")
                .addField("original_value_begin-accumulated_depre_begin", "net_value_begin")
                .addField("depre_reserves_end-depre_adjust", "depre_reserves_begin")
                .addField("original_value_begin-accumulated_depre_begin-depre_reserves_begin", "net_amount_begin")
                .addField("case when period_1<" + startPeriodId + " then cast(" + startPeriodId + " as Long) else cast(" + "period_1" + " as Long) end", "period");
        return querySet;
    }


    /**
     * Copies the input, groups it by the keys for the flag and sums every amount column, marking
     * each result row with TOTAL's index. The number column is filled with the quoted enum name as
     * its label and every other non-key column with null. The final select restores the input
     * column order, so the result can be unioned with the detail rows.
     */
    private DataSet getCurrentBatchSum(DataSet querySet, String groupByFlag) {
        DataSet curBatchDataSet = querySet.copy();
        List<String> allAmountList = getAmountFields("all");
        GroupbyDataSet groupDataSet;
        String name;
        if ("orgPeriod".equals(groupByFlag)) {
            groupDataSet = curBatchDataSet.groupBy(new String[]{"org", "orgname", "period", "basecurrency"});
            name = SumFlagEnum.SUBTOTAL_PERIOD.name();
        } else if ("org".equals(groupByFlag)) {
            groupDataSet = curBatchDataSet.groupBy(new String[]{"org", "orgname", "basecurrency"});
            name = SumFlagEnum.SUBTOTAL_ORG.name();
        } else if ("total".equals(groupByFlag)) {
            groupDataSet = curBatchDataSet.groupBy(new String[]{"basecurrency"});
            name = SumFlagEnum.TOTAL.name();
        } else {
            groupDataSet = curBatchDataSet.groupBy(new String[]{"basecurrency"});
            name = "''";
        }
        name = "'" + name + "'";
        for (String field : allAmountList) {
            groupDataSet.sum(field);
        }
        DataSet sumDataSet = groupDataSet.finish();
        // The same summarytype value is used for period, org and grand subtotals; only the label
        // in number tells them apart.
        sumDataSet = sumDataSet.addField(SumFlagEnum.TOTAL.getIndex() + "", "summarytype");
        List<String> dataSetFields = getFieldsByDataSet(sumDataSet);

        List<String> allList = new ArrayList<>(Arrays.asList(curBatchDataSet.getRowMeta().getFieldNames()));
        if ("orgPeriod".equals(groupByFlag)) {
            dataSetFields.add("basecurrency");
            dataSetFields.add("orgname");
            dataSetFields.add("period");
        }
        if ("org".equals(groupByFlag)) {
            dataSetFields.add("basecurrency");
            dataSetFields.add("orgname");
        }
        if ("total".equals(groupByFlag)) {
            dataSetFields.add("basecurrency");
        }

        // Columns already produced by the grouping are skipped, so only the remaining ones get a
        // label or a null.
        allList.removeAll(dataSetFields);
        for (String field : allList) {
            if ("number".equals(field)) {
                sumDataSet = sumDataSet.addField(name, field);
            } else {
                sumDataSet = sumDataSet.addNullField(field);
            }
        }
        sumDataSet = sumDataSet.select(curBatchDataSet.getRowMeta().getFieldNames());
        return sumDataSet;
    }

    /**
     * Rebuilds the cached rows with batchSumRow first, when given, and regroups them with
     * getCurrentBatchSum. The builder uses the cached row meta, so the new row must have the same
     * columns.
     */
    private DataSet mergeDataSet(Row batchSumRow, String cacheDataSetId, String groupByFlag) {
        CachedDataSet lastCacheDataSet = Algo.getCacheDataSet(cacheDataSetId);
        List<Row> rowList = lastCacheDataSet.getList(0, lastCacheDataSet.getRowCount());
        DataSetBuilder sumDataSetBuilder = Algo.create(algoKey).createDataSetBuilder(lastCacheDataSet.getRowMeta());
        if (batchSumRow != null) {
            sumDataSetBuilder.append(batchSumRow);
        }
        rowList.forEach(sumDataSetBuilder::append);
        DataSet build = sumDataSetBuilder.build();
        return getCurrentBatchSum(build, groupByFlag);
    }

    /**
     * Amount column names by group: five begin, four current-period, six end, and all fifteen for
     * "all". Any other type gives an empty list.
     */
    private List<String> getAmountFields(String type) {
        List<String> list = new ArrayList<>();
        if ("begin".equals(type) || "all".equals(type)) {
            list.add("original_value_begin");
            list.add("accumulated_depre_begin");
            list.add("net_value_begin");
            list.add("depre_reserves_begin");
            list.add("net_amount_begin");
        }
        if ("curperiod".equals(type) || "all".equals(type)) {
            list.add("original_adjust");
            list.add("accumulated_depre_adjust");
            list.add("depre_adjust");
            list.add("actual_depreciation");
        }
        if ("end".equals(type) || "all".equals(type)) {
            list.add("year_depreciation");
            list.add("original_value_end");
            list.add("accumulated_depre_end");
            list.add("net_value_end");
            list.add("depre_reserves_end");
            list.add("net_amount_end");
        }
        return list;
    }

    /**
     * 将过滤字段替换为 SQL 列名
     *
     * @param finFilter
     */
    private void replaceFilterProperty(QFilter finFilter) {
        String property = finFilter.getProperty();
        if ("realcard.number".equals(property)) {
            finFilter.__setProperty("b.fnumber");
            if (finFilter.getValue() instanceof QEmptyValue) {
                finFilter.__setValue("");
            }
        } else if ("assetcat.number".equals(property)) {
            finFilter.__setProperty("c.fnumber");
            if (finFilter.getValue() instanceof QEmptyValue) {
                finFilter.__setValue("");
            }
        } else if ("assetcat".equals(property)) {
            if (finFilter.getValue() instanceof QEmptyValue) {
                finFilter.__setProperty("c.fid");
                finFilter.__setCP("=");
                finFilter.__setValue(-1);
            }
        } else if ("realcard".equals(property)) {
            if (finFilter.getValue() instanceof QEmptyValue) {
                finFilter.__setProperty("b.fid");
                finFilter.__setCP("=");
                finFilter.__setValue(-1);
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("暂不支持过滤字段：%s", "DepreciationRptQueryServiceImpl_1", "fi-fa-business", new Object[0]), property));
        }
        List<QFilter.QFilterNest> nests = finFilter.getNests(false);
        if (nests.size() == 0) {
            return;
        }
        for (QFilter.QFilterNest nest : nests) {
            replaceFilterProperty(nest.getFilter());
        }
    }

    /**
     * Recursive climb of the id-to-parent map; an id absent from the map is returned as its own
     * root.
     */
    private Long getRootCategory(Long nowid, Map<Long, Long> tempMap) {
        Long parent = tempMap.get(nowid);
        if (parent != null) {
            return getRootCategory(parent, tempMap);
        }
        return nowid;
    }

    /**
     * Joins the org ids with commas, so [1, 2, 3] becomes "1,2,3", for inlining into IN lists.
     */
    private String getOrgIds() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object orgId : orgIds) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            sb.append(orgId);
        }
        return sb.toString();
    }

    /**
     * Year of the given period, or 0 when no such period exists.
     */
    @Override
    public int getYearByPeriodId(final long periodId) {
        // 根据期间id查询期间年度
        QFilter filter = new QFilter("id", "=", periodId);
        final DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter[]{filter});
        if (periodDyn != null) {
            return periodDyn.getInt("periodyear");
        }
        return 0;
    }

    /**
     * Reads the report filter again and loads the audited adjustment bills for the same depreciation
     * use, period range and orgs. The result maps "periodId_realCardId" to before and after amounts; a
     * later entry for the same key replaces an earlier one.
     */
    private static Map<String, Map<String, BigDecimal>> getDepAdjustData(ReportQueryParam param) {

        Map<String, Map<String, BigDecimal>> processData = new HashMap<>(16);

        FilterInfo filterInfo = param.getFilter();
        Long depUseId = filterInfo.getLong("depreuse");
        Long startPeriodId = filterInfo.getLong("period_start");
        Long endPeriodId = filterInfo.getLong("period_end");

        DynamicObjectCollection orgColl = filterInfo.getDynamicObjectCollection("q_org");
        List<Object> orgIds = new LinkedList<>();
        for (DynamicObject org : orgColl) {
            orgIds.add(org.getPkValue());
        }

        final String queryField = Fa.comma(Fa.dot("entryentity", "realcard"),
                Fa.dot("entryentity", "bfrdepreamount"), Fa.dot("entryentity", "aftdepreamount"), "period");
        Map<Object, DynamicObject> queryDepAdjust = BusinessDataServiceHelper.loadFromCache("fa_depreadjustbill",
                queryField,
                new QFilter[]{new QFilter("depreuse", "=", depUseId),
                        new QFilter("period", ">=", startPeriodId),
                        new QFilter("period", "<=", endPeriodId),
                        new QFilter("org", "in", orgIds),
                        new QFilter("billstatus", "=", "C")});

        for (Map.Entry<Object, DynamicObject> depAdjust : queryDepAdjust.entrySet()) {
            DynamicObject depAdjustBill = depAdjust.getValue();
            long periodId = depAdjustBill.getDynamicObject("period").getLong("id");
            DynamicObjectCollection entryEntity = depAdjustBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                long realCardId = entry.getDynamicObject("realcard").getLong("id");
                BigDecimal bfrDepAmount = entry.getBigDecimal("bfrdepreamount");
                BigDecimal aftDepAmount = entry.getBigDecimal("aftdepreamount");
                Map<String, BigDecimal> depData = new HashMap<>(2);
                depData.put("bef_adjust_depreciation", bfrDepAmount);
                depData.put("aft_adjust_depreciation", aftDepAmount);
                processData.put(periodId + "_" + realCardId, depData);
            }
        }
        return processData;
    }

    /**
     * 根据数据集获取列表字段名
     *
     * @param dataSet 数据集
     * @return List<String> 字段名列表
     */
    private List<String> getFieldsByDataSet(DataSet dataSet) {
        // Aliases in row-meta order, in a new mutable list, so callers can add and remove names
        // freely. A null dataset gives an empty list.
        List<String> selFields = new ArrayList<>(12);
        if (dataSet == null) {
            return selFields;
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            selFields.add(field.getAlias());
        }
        return selFields;
    }

    /**
     * Keys are built from this prefix plus ".org", ".org.period" or ".all.org.sum". The pageId
     * part keeps separate report pages apart in the shared cache.
     */
    private String getCacheKeyPrefix() {
        return "fi.fa." + getClass().getName() + "." + pageId;
    }

    /**
     * Removes from the app cache in batch mode and from the instance map otherwise; putCacheData
     * and getFromCache make the same choice, so the three always use the same store.
     */
    private void removeCache(String cacheKey) {
        if (batchQuery) {
            appCache.remove(cacheKey);
        } else {
            localCache.remove(cacheKey);
        }
    }

    private void putCacheData(String cacheKey, Object value) {
        if (batchQuery) {
            appCache.put(cacheKey, value);
        } else {
            localCache.put(cacheKey, value);
        }
    }

    /**
     * In local mode the stored value is returned through an unchecked cast; only String ids are
     * stored by this class.
     */
    private <T> T getFromCache(String cacheKey, Class<T> clazz) {
        if (batchQuery) {
            return appCache.get(cacheKey, clazz);
        } else {
            return (T) localCache.get(cacheKey);
        }
    }
}
