/*
 * Tests the card report query and the depreciation forecast against shipped example data for org 3
 * and depreciation use 1. Each DataSet is flattened into space-joined strings, with BigDecimals
 * stripped of trailing zeros. This lets expected amounts read as "93.82" rather than "93.8200".
 */
package kd.fi.fa.business.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.example.FaExample;

class AssetCardQueryServiceHelperTest {
    @BeforeEach
    void setUp() throws Exception {
        FaExample.setUp(FaExample.SHIPPED_DATA);
    }

    private static List<String> lines(DataSet dataSet, String... fields) {
        List<String> lines = new ArrayList<>();
        for (Row row : dataSet) {
            StringBuilder line = new StringBuilder();
            for (String field : fields) {
                Object value = row.get(field);
                // Dropping the BigDecimal scale keeps the assertions independent of the stored
                // precision. Other values print through append(Object), so a null prints as
                // "null".
                line.append(line.length() == 0 ? "" : " ")
                        .append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * The start and end periods are loaded as bd_period records by id, for example 202701 and
     * 202702, and are passed as filter objects.
     */
    private static ReportQueryParam forecast(long start, long end) {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("q_org", 3L);
        filter.addFilterItem("depreuse", 1L);
        filter.addFilterItem("q_startperiod", BusinessDataServiceHelper.loadSingle(start, "bd_period"));
        filter.addFilterItem("q_period", BusinessDataServiceHelper.loadSingle(end, "bd_period"));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }

    @Test
    void reportCardsCarryTheRequestedRealCardFields() {
        // Only org 3 cards whose depreciation method type is "5" are expected. They are compared
        // as sets, so row order does not matter.
        DataSet cards = AssetCardQueryServiceHelper.queryRptDataSet("test", Set.of("realcard.assetname"),
                List.of(new QFilter("org", "=", 3L), new QFilter("depremethod.type", "=", "5")));
        assertEquals(Set.of("F2103 Truck", "F2104 Van"), Set.copyOf(lines(cards, "number", "realcard.assetname")));
    }

    @Test
    void forecastListsEachPeriodsPredictedDepreciationOrOnlyTheLast() {
        // Accumulated depreciation grows by each month's figure. For example, F2101 goes 1387.64 +
        // 93.82 = 1481.46, and F2102 goes 2075.33 + 130.82 = 2206.15.
        assertEquals(List.of("202701 F2101 93.82 1387.64", "202701 F2102 135.33 2075.33",
                        "202702 F2101 93.82 1481.46", "202702 F2102 130.82 2206.15"),
                lines(AssetCardQueryServiceHelper.queryDepreForecastDataSet("test", forecast(202701L, 202702L), new ArrayList<>(), false)
                        .orderBy(new String[]{"periodnumber", "number"}), "periodnumber", "number", "monthdepre", "predictAccumDepre"));
        // With the last flag set to true, there is one row per card. Its predictDepre equals the
        // two monthly figures added: F2101 93.82 + 93.82 = 187.64, and F2102 135.33 + 130.82 =
        // 266.15.
        assertEquals(List.of("F2101 187.64", "F2102 266.15"),
                lines(AssetCardQueryServiceHelper.queryDepreForecastDataSet("test", forecast(202701L, 202702L), new ArrayList<>(), true)
                        .orderBy(new String[]{"number"}), "number", "predictDepre"));
        // A start period later than the end period must fail with the empty-forecast message that
        // names period 2026-12.
        KDBizException error = assertThrows(KDBizException.class,
                () -> AssetCardQueryServiceHelper.queryDepreForecastDataSet("test", forecast(202703L, 202702L), new ArrayList<>(), false));
        assertEquals("会计期间[2026-12]预测数据为空", error.getMessage());
    }
}
