/*
 * Reads fixed-asset card data for reports: one method runs a plain field query on financial cards,
 * the other builds a depreciation forecast. The forecast path resolves the asset book's current
 * period and selects the financial cards that qualify against it. It then asks DailyDepreImpl to
 * predict depreciation per period and card number, flattens those predictions into rows through
 * transData2DataSet, and left-joins them back onto the cards by number. Depending on
 * onlyLastPeriod, the result keeps either one row per card and period from the start period on, or
 * one end-period row per card with depreciation summed over the range.
 */
package kd.fi.fa.business.card;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.common.util.Fa;

/**
*@Description 资产卡片基础查询功能
**/
public class AssetCardQueryServiceHelper {

	/**
	 * 查询固定资产分析报表原始资产卡片数据
	 * @param otherRealFields 除相同字段外，实物卡片fa_card_real额外的字段
	 * @param finCardFilters 资产卡片数据过滤
	 */
    public static DataSet queryRptDataSet(String algoKey, Set<String> otherRealFields, List<QFilter> finCardFilters) {
        // Filters are passed as given and no sort order is requested; the field list comes from
        // getCurSelectedFieds, so number is always selected.
        return QueryServiceHelper.queryDataSet(algoKey,
                "fa_card_fin", getCurSelectedFieds(otherRealFields),
                finCardFilters.toArray(new QFilter[]{}), null);
    }
    
    /**
     * Needs q_org, depreuse, q_startperiod and q_period in the filter; throws KDBizException when
     * no card qualifies or when the start period has no prediction.
     */
    public static DataSet queryDepreForecastDataSet(String algoKey,ReportQueryParam queryParam,List<String> otherRealFields,boolean onlyLastPeriod) {
    	FilterInfo filterInfo = queryParam.getFilter();
    	long orgId = filterInfo.getLong("q_org");
    	QFilter orgFilter = new QFilter("org", "=", orgId);
    	long depreuseId = filterInfo.getLong("depreuse");
		DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook",
				Fa.comma("basecurrency","curperiod"), new QFilter[] {
					orgFilter , new QFilter("depreuse", "=", depreuseId)});
		Object curPeriodId = book.get("curperiod");
		DynamicObject predictStartPeriod = filterInfo.getDynamicObject("q_startperiod");
		DynamicObject predictEndPeriod = filterInfo.getDynamicObject("q_period");
		//处理期间不晚于当前期间且结束期间晚于当前期间的，或者处理期间晚于当前期间、入账日期不晚于预测结束日期且处理期间等于期间的
		String exp = "(%s <= ? and %s > ?) or (%s > ? and %s <= ? and %s = %s)";
		// A card qualifies either when its bizperiod is not after the current period and its
		// endperiod is after it, or when its bizperiod is after the current period, its real-card
		// account date is not after the forecast end date and its bizperiod equals its period. The
		// four placeholders take the current period three times and then the end period's enddate.
		exp = String.format(exp, "bizperiod","endperiod","bizperiod","realcard.realaccountdate","bizperiod","period");
		QFilter periodFilter = QFilter.of(exp, new Object[] {curPeriodId,curPeriodId,curPeriodId,predictEndPeriod.getDate("enddate")});
		QFilter commFilter = filterInfo.getCommFilter("fa_card_real");
		Set realMasterIds = null;
		// A common filter on real cards is first resolved to the master ids of non-backup real
		// cards in the same org, so it can be applied to financial cards through
		// realcard.masterid.
		if (commFilter != null) {
			QFilter isBackFilter = new QFilter("isbak", "=", false);
			DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real",
					"masterid", new QFilter[] { commFilter, orgFilter, isBackFilter });
			realMasterIds = realCards.stream().map(v -> v.get("masterid")).collect(Collectors.toSet());
		}
		QFilter filter = periodFilter;
		if(commFilter != null){
			// An empty match means the filter on real cards excludes every card, so the forecast
			// stops here with a message rather than continuing.
			if(realMasterIds.isEmpty()){
				throw new KDBizException(ResManager.loadKDString("没有符合预测条件的卡片", "FaDepreForecastListQuery_0", "fi-fa-report", new Object[0]));
			}
			filter = filter.and("realcard.masterid", "in", realMasterIds);
		}
		QFilter apiFilter = filterInfo.getCommFilter("apiQueryFilter");
    	// Keeps cards with billstatus C whose clearperiod is 0 or not before the current period,
    	// in this org and depreciation use, excluding depreciation method type 5.
    	QFilter[] filters = new QFilter[] { new QFilter("billstatus", "=", "C") 
    	,new QFilter("clearperiod","=" , 0l).or("clearperiod",">=", curPeriodId)
    	,new QFilter("org", "=", orgId)
    	,new QFilter("depreuse","=", depreuseId)
    	,new QFilter("depremethod.type", "!=", "5")
    	,filter
    	,apiFilter
    	};
		//将实物卡片主键作为常规字段
    	String selectFields = Fa.comma(
    			Fa.dot("realcard","id") + " realcard"
    			,"id fincard"
    			,"number number"
    			,"bizperiod","originalval","accumdepre"
    			,"basecurrency currency"
    			,"period"
    	);
    	if(!otherRealFields.isEmpty()){
    		selectFields += ","+Fa.join(otherRealFields,",");
    	}
    	//选择已有卡片折旧信息，主要是取处理期间和期间
    	DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", selectFields, filters, null);
    	// The copy is iterated and closed to collect ids and numbers, leaving dataSet unread for
    	// the left join further down.
    	DataSet finCardIdDataSet = dataSet.copy();
    	Set<Long> finCardIdSet = new HashSet<>();
    	Set<String> finCardNumSet = new HashSet<>();
    	for(Row row : finCardIdDataSet){
    		finCardIdSet.add(row.getLong("fincard"));
    		finCardNumSet.add(row.getString("number"));
    	}
    	finCardIdDataSet.close();
    	if(finCardIdSet.isEmpty()){
    		dataSet.close();
    		throw new KDBizException(ResManager.loadKDString("没有符合预测条件的卡片", "FaDepreForecastListQuery_0", "fi-fa-report", new Object[0]));
    	}
    	//查询账簿当前期间，并预测截至预测结束期间的各期折旧
    	DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook", "id,curperiod.id,curperiod.name", new QFilter[]{
				new QFilter("org","=", orgId),
				new QFilter("depreuse","=", depreuseId)
		});
        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE,"fa_rpt_depre_forecast");
		// Results are keyed by org_depreuse_periodId, each holding a map keyed by card number
		// whose values carry monthdepre, accumdepre and the other predicted amounts read below.
		Map<String, Map<String, Map<String, Object>>> orgPredictResult = dailyDepreImpl.predictPeriodDepe(orgId, depreuseId, predictEndPeriod, true, true,finCardNumSet);
		
		StringBuilder keycurperiodSb = new StringBuilder();
		keycurperiodSb.append(orgId).append("_").append(depreuseId).append("_").append(predictStartPeriod.getPkValue());
		String key_curperiod = keycurperiodSb.toString();
		
		StringBuilder keyPreperiodSb = new StringBuilder();
		keyPreperiodSb.append(orgId).append("_").append(depreuseId).append("_").append(predictEndPeriod.getLong("id"));
		String key_preperiod = keyPreperiodSb.toString();
		//取出预测开始期间的预测结果，计算出预测开始期间之前的已有折旧数据
		Map<String, Map<String, Object>> predictCurPeriodResultValue = orgPredictResult.get(key_curperiod);
		if (predictCurPeriodResultValue == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("会计期间[%s]预测数据为空", "DepreBook_0", "fi-fa-business", new Object[0]),
							bookObj.getString("curperiod.name")));
		}
		Collection<Map<String,Object>> predictCurPeriodResult = predictCurPeriodResultValue.values();
		Map<String,BigDecimal> curPeriodPreDepreMap = new HashMap<>(16);
		for(Map<String,Object> curPredictRs : predictCurPeriodResult){
			BigDecimal monthdepre = (BigDecimal)curPredictRs.get("monthdepre");
			BigDecimal accumdepre = (BigDecimal)curPredictRs.get("accumdepre");
			// Depreciation before the start period is the start period's accumulated value minus
			// that period's own charge, e.g. accumdepre 1200 with monthdepre 100 gives 1100 for
			// that card number.
			BigDecimal predictBeginDepre = accumdepre.subtract(monthdepre);
			curPeriodPreDepreMap.put((String)curPredictRs.get("number"), predictBeginDepre);
		}
		Algo algo = Algo.create(algoKey);
		//遍历每月预测结果，将预测数据转换为datasetbuilder
		Field[] fields = new Field[] {
				new Field("periodnumber",DataType.LongType),
				new Field("number", DataType.StringType),
				new Field("predictOriginalval",DataType.BigDecimalType),
				new Field("predictDepre",DataType.BigDecimalType),
				new Field("predictAccumDepre",DataType.BigDecimalType),
				new Field("predictNetWorth",DataType.BigDecimalType),
				new Field("predictdecval",DataType.BigDecimalType),
				new Field("predictNetAmount",DataType.BigDecimalType),
				new Field("preaddupyeardepre",DataType.BigDecimalType),
				new Field("preusingamount",DataType.BigDecimalType),
				new Field("predepredamount",DataType.BigDecimalType),
				new Field("preresidualval",DataType.BigDecimalType),
				new Field("preremainderamount",DataType.BigDecimalType),
				new Field("monthdepre",DataType.BigDecimalType),
		};
		DataSetBuilder builder = algo.createDataSetBuilder(new RowMeta(fields));
		orgPredictResult.forEach((k,v) -> {
			if(v == null){
				throw new KDBizException(
						String.format(ResManager.loadKDString("会计期间[%s]预测数据为空", "DepreBook_0", "fi-fa-business", new Object[0]),
								predictEndPeriod.getString("name")));
			}
			// The period id is the text after the last underscore of the key, e.g. 100_200_300
			// gives 300.
			long periodId = Long.parseLong(k.substring(k.lastIndexOf("_")+1));
			// With onlyLastPeriod, only the end period's rows are built; the depreciation over the
			// range is summed separately below.
			if(onlyLastPeriod && periodId != predictEndPeriod.getLong("id")){
				return;
			}
			transData2DataSet(builder, fields.length, periodId, v, curPeriodPreDepreMap);
		});
		DataSet sumDataSet = builder.build();
		List<String> lst = new ArrayList<>(8 + otherRealFields.size());
		lst.add("periodnumber");
		lst.add("predictDepre");
		lst.add("monthdepre");
		lst.add("predictOriginalval");
		lst.add("predictAccumDepre");
		lst.add("predictNetWorth");
		lst.add("predictdecval");
		lst.add("predictNetAmount");
		lst.add("realcard");
		lst.add("number");
		lst.add("fincard");
		lst.add("preaddupyeardepre");
		lst.add("preusingamount");
		lst.add("predepredamount");
		lst.add("preresidualval");
		lst.add("preremainderamount");
		lst.add("currency");
		lst.addAll(otherRealFields);
		// The left join keeps every selected card and pairs it with each of its predicted period
		// rows, taking realcard, fincard, currency and the extra fields from the card side. Cards
		// without a prediction come out with null predicted values, which the later predictdepre
		// filters drop.
		sumDataSet = dataSet.leftJoin(sumDataSet).on("number", "number")
				.select(lst.toArray(new String[] {}))
				.finish();
		if (onlyLastPeriod) {
			// predictDepre is removed from the selection so that the summed charge can take that
			// name in the join below.
			lst.remove("predictDepre");
			DataSetBuilder predictBuilder = Algo.create(algoKey).createDataSetBuilder(
					new RowMeta(new Field[] { new Field("periodId", DataType.LongType),
							new Field("number", DataType.StringType),
							new Field("predictAmount", DataType.BigDecimalType) }));
			orgPredictResult.forEach((k, v) -> {
				long periodId = Long.parseLong(k.substring(k.lastIndexOf("_") + 1));
				// Only periods whose id is not below the start period's id contribute, compared as
				// numbers.
				if (periodId < predictStartPeriod.getLong("id")) {
					return;
				}
				for (Map.Entry<String, Map<String, Object>> cardPredictMap : v.entrySet()) {
					String number = cardPredictMap.getKey();
					Map<String, Object> data = cardPredictMap.getValue();
					Object curmonthdepre = data.get("monthdepre");
					predictBuilder.append(new Object[] { periodId, number, curmonthdepre });
				}
			});
			DataSet predictDataSet = predictBuilder.build();
			// Summing per card number turns monthly charges into the total for the range, e.g.
			// three periods of 100 give predictDepre 300 on the card's end-period row.
			predictDataSet = predictDataSet.groupBy(new String[] { "number" }).sum("predictAmount").finish();
			sumDataSet = sumDataSet.leftJoin(predictDataSet).on("number", "number")
					.select(lst.toArray(new String[] {}), new String[] { "predictAmount predictDepre" }).finish()
					.filter("predictdepre != null and predictdepre != 0").orderBy(new String[] { "periodnumber" });
		} else {
			// Without onlyLastPeriod, each card keeps one row per period from the start period on,
			// dropping zero or missing depreciation, ordered by period id.
			sumDataSet = sumDataSet.filter("predictdepre != null and predictdepre != 0 and periodnumber >=" + predictStartPeriod.getLong("id")).orderBy(new String[] { "periodnumber" });
		}
    	return sumDataSet;
    }

	/**
	 * 将bos返回的数据转换为dataset数据
	 * @param builder 预测结果的数据转换器，方法内只构建数据，不关心后续的处理
	 * @param fieldLength 字段长度
	 * @param periodId 期间
	 * @param predictResultValue 该期间各卡片的预测结果
	 * @param curPeriodPreDepreMap 各卡片在预测开始期间之前的累计折旧
	 */
	private static void transData2DataSet(DataSetBuilder builder ,int fieldLength,long periodId , Map<String,Map<String,Object>> predictResultValue ,Map<String,BigDecimal> curPeriodPreDepreMap) {
		// Each card's prediction becomes one row; an empty map adds nothing.
		Collection<Map<String,Object>> predictResult = predictResultValue.values();
		if (!predictResult.isEmpty()) {
			for(Map<String,Object> predictRs : predictResult) {
				Object[] row = new Object[fieldLength];
				String number = (String)predictRs.get("number");
				BigDecimal accumdepre = (BigDecimal)predictRs.get("accumdepre");
				BigDecimal accumdepreBegin = curPeriodPreDepreMap.get(number);
				// A card missing from the start-period predictions gets zero here, so its
				// predictDepre is its whole predicted accumulated depreciation.
				if(accumdepreBegin == null){
					accumdepreBegin = BigDecimal.ZERO;
				}
				BigDecimal preUsingAmount = (BigDecimal)predictRs.get("preusingamount");
				BigDecimal preDepredAmount = (BigDecimal)predictRs.get("depredamount");
				// The remaining amount is the predicted usage amount minus the amount already
				// depreciated, e.g. 60 minus 24 gives 36.
				BigDecimal preRemainderAmount = preUsingAmount.subtract(preDepredAmount);
				BigDecimal monthdepre = (BigDecimal)predictRs.get("monthdepre");
				int offset = 1;
				row[0] = periodId;
				row[offset] = number;
				row[1+offset] = predictRs.get("originalval");
				// Depreciation charged from the start period through this period, e.g. accumulated
				// 1400 against a pre-start 1100 gives 300.
				row[2+offset] = accumdepre.subtract(accumdepreBegin);
				row[3+offset] = accumdepre;
				row[4+offset] = predictRs.get("networth");
				row[5+offset] = predictRs.get("decval");
				row[6+offset] = predictRs.get("netamount");
				row[7+offset] = predictRs.get("addupyeardepre");
				row[8+offset] = preUsingAmount;
				row[9+offset] = preDepredAmount;
				row[10+offset] = predictRs.get("preresidualval");
				row[11+offset] = preRemainderAmount;
				row[12+offset] = monthdepre;
				builder.append(row);
			}
		}
	}
    
    private static String getCurSelectedFieds(Set<String> otherRealFields){
    	// A set keeps number from being selected twice when the extra fields also contain it; a
    	// null set selects number alone, and field order follows the HashSet.
    	Set<String> result = new HashSet<>(10);
    	result.add("number");
    	if(otherRealFields != null ){
    		result.addAll(otherRealFields);
    	}
    	return String.join(",", result);
    }
}
