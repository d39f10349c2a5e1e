/*
 * Jobs of the example start (see README): the depreciation report, whole and in batches, run with the
 * filter that the host builds from the report's filter panel.
 */
package kd.fi.fa.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.card.AssetCardQueryServiceHelper;
import kd.fi.fa.business.card.DepreciationRptQueryServiceHelper;
import kd.fi.fa.business.service.DepreciationRptQueryServiceImpl;

/**
 * Every report job builds its filter from positional arguments; reportParam is shared by the two
 * depreciation report jobs.
 */
public class ReportJobs {
    /** Runs the named job; false when the job is not one of this class's. */
    public static boolean run(String job, String[] args) throws Exception {
        switch (job) {
            case "rpt-depre":
                FaExample.print("depreciation report " + String.join(" ", args),
                        DepreciationRptQueryServiceHelper.queryFullDepreciationData("fa.example", reportParam(args), null));
                return true;
            case "rpt-depre-batch": {
                ReportQueryParam param = reportParam(args);
                // pageId is put into the custom parameters before param is handed to the service's
                // constructor.
                param.getCustomParam().put("pageId", "example-page");
                DepreciationRptQueryServiceImpl service = new DepreciationRptQueryServiceImpl("fa.example", param, true, null);
                DataSet batches = service.getQueryBatchBy();
                // Printing and counting each work on a copy, which leaves batches itself for the
                // loop below.
                FaExample.print("batches", batches.copy());
                // count is the number of batch rows and marks the last batch: with three batches,
                // queryBatchData receives false, false, true.
                int count = batches.copy().count("org", false);
                int index = 0;
                for (Row row : batches) {
                    index++;
                    // Each batch row supplies org, bizperiod and assettype for the title; its data
                    // is queried, passed through processRowData and then printed.
                    FaExample.print("batch " + index + ": org " + row.getLong("org") + ", period " + row.getLong("bizperiod")
                            + ", asset type " + row.getLong("assettype"), service.processRowData(service.queryBatchData(row, index == count)));
                }
                return true;
            }
            case "rpt-cards": {
                // The optional comma-separated second argument names the real card fields; without
                // it, an empty set is passed.
                Set<String> realFields = args.length > 1 ? new HashSet<>(Arrays.asList(args[1].split(","))) : new HashSet<>();
                FaExample.print("cards of org " + args[0], AssetCardQueryServiceHelper.queryRptDataSet("fa.example", realFields,
                        List.of(new QFilter("org", "=", Long.valueOf(args[0])), new QFilter("billstatus", "=", "C"))));
                return true;
            }
            case "rpt-forecast": {
                FilterInfo filter = new FilterInfo();
                // The forecast builds its own filter rather than using reportParam: q_org holds a
                // plain id, and both period items hold loaded bd_period objects instead of ids.
                filter.addFilterItem("q_org", Long.valueOf(args[0]));
                filter.addFilterItem("depreuse", Long.valueOf(args[1]));
                filter.addFilterItem("q_startperiod", BusinessDataServiceHelper.loadSingle(Long.valueOf(args[2]), "bd_period"));
                filter.addFilterItem("q_period", BusinessDataServiceHelper.loadSingle(Long.valueOf(args[3]), "bd_period"));
                ReportQueryParam param = new ReportQueryParam();
                param.setFilter(filter);
                // Boolean.parseBoolean means anything but "true", in any letter case, counts as
                // false, and so does leaving the argument out.
                boolean onlyLastPeriod = args.length > 4 && Boolean.parseBoolean(args[4]);
                FaExample.print("depreciation forecast " + String.join(" ", args),
                        AssetCardQueryServiceHelper.queryDepreForecastDataSet("fa.example", param, new ArrayList<>(), onlyLastPeriod));
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The report filter: orgs (comma-separated), depreciation use, start and end period, then optional
     * display ("sum" or "detail"), sum method ("1" by category) and showexcept0 ("true": only cards depreciated in the period).
     */
    public static ReportQueryParam reportParam(String[] args) {
        FilterInfo filter = new FilterInfo();
        // The ids are boxed into an Object[] for the "in" filter and the orgs are read back from
        // bos_org, so an id with no org row drops out of q_org.
        Object[] orgIds = Arrays.stream(args[0].split(",")).map(Long::valueOf).toArray();
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", new QFilter("id", "in", orgIds).toArray());
        filter.addFilterItem("q_org", orgs);
        filter.addFilterItem("depreuse", Long.valueOf(args[1]));
        filter.addFilterItem("period_start", Long.valueOf(args[2]));
        filter.addFilterItem("period_end", Long.valueOf(args[3]));
        // Defaults are display "detail", sum_method "0" and showexcept0 false; for "1,2 3 4 5
        // sum", display is "sum" and sum_method stays "0".
        filter.addFilterItem("display", args.length > 4 ? args[4] : "detail");
        filter.addFilterItem("sum_method", args.length > 5 ? args[5] : "0");
        filter.addFilterItem("showexcept0", args.length > 6 && Boolean.parseBoolean(args[6]));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }
}
