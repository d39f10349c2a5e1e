/*
 * Stand-in for the platform's report query parameter: the filter, the custom parameters (such as the
 * report page id) and the batch settings that the host reads when it fetches a report in batches.
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private int countPerBatch;
    private final IReportBatchQueryInfo batchInfo = count -> countPerBatch = count;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }

    public int getCountPerBatch() {
        return countPerBatch;
    }
}
