/*
 * Builds the full depreciation report data by walking the batch keys from
 * DepreciationRptQueryServiceImpl, querying and post-processing each batch, and unioning the
 * results. The last batch is flagged so the service knows it is the final one, and null is
 * returned when there are no batches.
 */
package kd.fi.fa.business.card;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.fa.business.service.DepreciationRptQueryServiceImpl;
import kd.fi.fa.business.service.api.DepreciationRptQueryService;

public class DepreciationRptQueryServiceHelper {


	/**
	 * 按批次查询所有折旧计提/分摊数据，并合并各批次结果
	 */
    public static DataSet queryFullDepreciationData(String algoKey,ReportQueryParam queryParam,Object select) {
    	DataSet result = null;
    	DepreciationRptQueryService service = new DepreciationRptQueryServiceImpl(algoKey,queryParam,false,select);
    	DataSet batchByDataSet = service.getQueryBatchBy();
    	// Counted on a copy so the loop below can still iterate batchByDataSet.
    	int batchNum =  batchByDataSet.copy().count("org", false);
    	int cnt = 0;
    	for(Row  row : batchByDataSet){
    		boolean totalLastBatch = false;
    		cnt++;
    		if(cnt == batchNum){
    			totalLastBatch = true;
    		}
    		DataSet batchDataSet = service.queryBatchData(row,totalLastBatch);
    		batchDataSet = service.processRowData(batchDataSet);
    		if(result ==null){
    			result = batchDataSet;
    		}else{
    			result = result.union(batchDataSet);
    		}
    	}
    	return result;
    	
    }

   

}
