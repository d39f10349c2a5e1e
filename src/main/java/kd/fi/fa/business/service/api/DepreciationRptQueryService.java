/*
 * Declares the queries behind a depreciation detail report, each returning a kd.bos.algo DataSet
 * or a plain value built from organisation, asset book, period or report parameters. As an
 * interface it fixes only the signatures: no shared state and no call order are set here, so the
 * data flow and the meaning of each boolean switch depend on the implementing class.
 */
package kd.fi.fa.business.service.api;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 折旧明细表查询服务
 * 
 */
public interface DepreciationRptQueryService {

	DataSet getReStartClrDataSet(boolean colType, long org, long bookId);

	DataSet getAssetBookId2StartPeriodYearDataSet(Map<Long, Integer> period);

	DataSet handelInitFinCardData(DataSet finCardDataSet, DataSet initDataSet);

	/** 
	 * 根据期间获取年份
	 * period 期间
	 */ 
	int getYearByPeriodId(long period);

	/**
	 * 过滤报废资产
	 */
	DataSet getClearDataSet(boolean isClear, long org, long bookId);

	DataSet getSplitDataSet(boolean isSplit, long org, long bookId);

	Set<String> getQueryFileds();

	DataSet dealQuerySet(DataSet dataSet, String[] queryFileds);

	DataSet getQueryBatchBy();

	/** 
	 * 查询批量
	 * row 参数
	 * return 数据集
	 */ 
	DataSet queryBatchData(Row row, boolean isFinCard);

	DataSet processRowData(DataSet finCardDataSet);
	
	/**
	 * @param param 参数
	 * @param key 报表列表编号
	 * @param org  组织
	 * @param bookId 资产账簿
	 * @param period 期间
	 * @param contaionDea 是否累计折旧
	 * @param containePac 是否累计工作量
	 */
	DataSet getQueryData(ReportQueryParam param, Object key, long org, long bookId, long period, boolean contaionDea,
						 boolean containePac, boolean sortWorkCard);



}
