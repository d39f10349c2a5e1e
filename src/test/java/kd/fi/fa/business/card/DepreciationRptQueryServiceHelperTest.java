/*
 * Tests the depreciation report over orgs 1 and 2 and periods 202611 to 202612. It checks detail
 * rows, per-period and per-org subtotals, and the grand total. It also checks that an adjustment
 * bill in status A is ignored and that a batched query reproduces the whole report. Subtotal and
 * total rows are found by their label in the number column.
 */
package kd.fi.fa.business.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.service.DepreciationRptQueryServiceImpl;
import kd.fi.fa.example.FaExample;
import kd.fi.fa.example.ReportJobs;

class DepreciationRptQueryServiceHelperTest {
    private static final String[] FILTER = {"1,2", "1", "202611", "202612"};

    @BeforeEach
    void setUp() throws Exception {
        FaExample.setUp(FaExample.SHIPPED_DATA);
    }

    /** Row key (card number or sum label, org, period) -> "begin accumulated / adjust / depreciation / end accumulated". */
    private static Map<String, String> rows(DataSet dataSet) {
        Map<String, String> rows = new LinkedHashMap<>();
        for (Row row : dataSet) {
            // The four amounts joined are accumulated_depre_begin, accumulated_depre_adjust,
            // actual_depreciation and original_adjust, in that order. Because put replaces
            // existing entries, a later row with the same number, org and period overwrites an
            // earlier one.
            rows.put(row.get("number") + " " + row.get("org") + " " + row.get("period"),
                    amount(row, "accumulated_depre_begin") + " / " + amount(row, "accumulated_depre_adjust") + " / "
                            + amount(row, "actual_depreciation") + " / " + amount(row, "original_adjust"));
        }
        return rows;
    }

    private static String amount(Row row, String field) {
        Object value = row.get(field);
        // Values go through BigDecimal, so 100.00 and 100 both print as 100. A missing value
        // prints as "null".
        return value == null ? "null" : new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    @Test
    void wholeReportShowsOpeningValuesClearsSplitsAndTotals() {
        DataSet report = DepreciationRptQueryServiceHelper.queryFullDepreciationData("test", ReportJobs.reportParam(FILTER), null);
        // The map is built from a copy so that report can still be filtered further down.
        Map<String, String> rows = rows(report.copy());
        assertEquals("1900 / 0 / 100 / 0", rows.get("F1101 1 202611"));
        // F1101 starts 202612 at 1900 + 100 = 2000, which is its 202611 opening plus that month's
        // depreciation.
        assertEquals("2000 / -700 / 100 / -4000", rows.get("F1101 1 202612"));
        // F1103 appears with +700 and +4000, which mirror F1101's -700 and -4000 in the same
        // period.
        assertEquals("0 / 700 / 0 / 4000", rows.get("F1103 1 202612"));
        assertEquals("600 / -650 / 50 / -6000", rows.get("F1102 1 202612"));
        // The period subtotal adds the detail rows. Begin is 2000 + 0 + 600 = 2600, adjust is -700
        // + 700 - 650 = -650, depreciation is 100 + 0 + 50 = 150, and original_adjust is -4000 +
        // 4000 - 6000 = -6000.
        assertEquals("2600 / -650 / 150 / -6000", rows.get("SUBTOTAL_PERIOD 1 202612"));
        // The org subtotal shows begin as 0, and its depreciation of 300 covers both periods of
        // org 1.
        assertEquals("0 / -650 / 300 / -6000", rows.get("SUBTOTAL_ORG 1 null"));
        assertEquals("0 / 0 / 400 / 0", rows.get("SUBTOTAL_ORG 2 null"));
        // The grand total adds the org subtotals: depreciation is 300 + 400 = 700, while adjust
        // and original_adjust come from org 1 alone.
        assertEquals("0 / -650 / 700 / -6000", rows.get("TOTAL null null"));
        // The report has 14 rows in all, counting detail rows, subtotals and the total.
        assertEquals(14, rows.size());
        Row orgSubtotal = report.filter("number = 'SUBTOTAL_ORG' and org = 1").next();
        // On the org subtotal, year depreciation, end original value and begin net amount are 0.
        // Before- and after-adjust depreciation both equal the 300 depreciated.
        assertEquals("0 / 0 / 0 / 300 / 300", amount(orgSubtotal, "year_depreciation") + " / " + amount(orgSubtotal, "original_value_end")
                + " / " + amount(orgSubtotal, "net_amount_begin") + " / " + amount(orgSubtotal, "bef_adjust_depreciation") + " / "
                + amount(orgSubtotal, "aft_adjust_depreciation"));
    }

    @Test
    void unauditedAdjustBillIsNotShown() {
        // Adds a bill in status A, the unaudited case this test is named for, that would change
        // F1101's 202611 depreciation from 50 to 70. The report must ignore it, so both adjust
        // columns stay at 100.
        DB.execute(DBRoute.of("fa"), "INSERT INTO t_fa_depreadjustbill (fid, forgid, fdepreuseid, fperiodid, fbillstatus) VALUES (?, ?, ?, ?, ?)",
                new Object[]{1601L, 1L, 1L, 202611L, "A"});
        DB.execute(DBRoute.of("fa"), "INSERT INTO t_fa_depreadjustentry (fentryid, fid, fseq, frealcardid, fbfrdepreamount, faftdepreamount)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{1602L, 1601L, 1, 1101L, 50, 70});
        DataSet report = DepreciationRptQueryServiceHelper.queryFullDepreciationData("test", ReportJobs.reportParam(FILTER), null);
        Row row = report.filter("number = 'F1101' and period = 202611").next();
        assertEquals("100 / 100", amount(row, "bef_adjust_depreciation") + " / " + amount(row, "aft_adjust_depreciation"));
    }

    @Test
    void batchesGiveTheSameRowsAndTotalsAsTheWholeReport() {
        ReportQueryParam param = ReportJobs.reportParam(FILTER);
        // The batched service refuses to start without a pageId in the custom params, as the last
        // test shows.
        param.getCustomParam().put("pageId", "test-page");
        DepreciationRptQueryServiceImpl service = new DepreciationRptQueryServiceImpl("test", param, true, null);
        List<Row> batches = new ArrayList<>();
        service.getQueryBatchBy().forEach(batches::add);
        // There are eight batches. periodlastbatch is set on batches 3, 6, 7 and 8, which gives
        // four period boundaries for 2 orgs times 2 periods. orglastbatch is set on batches 6 and
        // 8, one per org.
        assertEquals(8, batches.size());
        assertEquals(List.of(false, false, true, false, false, true, true, true),
                batches.stream().map(row -> row.getBoolean("periodlastbatch")).toList());
        assertEquals(List.of(false, false, false, false, false, true, false, true),
                batches.stream().map(row -> row.getBoolean("orglastbatch")).toList());
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < batches.size(); i++) {
            // Each batch is queried, passing true only for the final one, and then post-processed.
            // The merged rows, subtotals and total included, must equal the map of the whole
            // report.
            rows.putAll(rows(service.processRowData(service.queryBatchData(batches.get(i), i == batches.size() - 1))));
        }
        assertEquals(rows(DepreciationRptQueryServiceHelper.queryFullDepreciationData("test",
                ReportJobs.reportParam(FILTER), null)), rows);
    }

    @Test
    void batchQueryNeedsThePageId() {
        // With batching on and no pageId, the constructor fails at once.
        KDBizException error = assertThrows(KDBizException.class,
                () -> new DepreciationRptQueryServiceImpl("test", ReportJobs.reportParam(FILTER), true, null));
        assertEquals("启用分批查询，请传入pageId。", error.getMessage());
    }
}
