/*
 * Stand-in for the platform's report query parameter: the filter, the custom parameters (such as the
 * report page id) and the batch settings, which only the host reads.
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();
    private final IReportBatchQueryInfo batchInfo = count -> { };

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }
}
