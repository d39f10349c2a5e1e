package kd.fi.fa.business.depretask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.example.FaExample;

class DailyDepreImplTest {
    private static final long BOOK = 3L;
    private static final long ORG = 3L;

    @BeforeEach
    void setUp() throws Exception {
        FaExample.setUp(FaExample.SHIPPED_DATA);
        MQFactory.get().clear();
    }

    private static List<Object[]> rows(String sql, Object... params) {
        List<Object[]> rows = new java.util.ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("fa"), sql, params)) {
            int width = ds.getRowMeta().getFieldNames().length;
            for (Row row : ds) {
                Object[] values = new Object[width];
                for (int i = 0; i < width; i++) {
                    Object value = row.get(i);
                    values[i] = value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value;
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /** Card number -> "month depreciation / accumulated depreciation" of the rows valid in 2026-12. */
    private static Map<String, String> decemberCards() {
        Map<String, String> cards = new HashMap<>();
        for (Object[] row : rows("SELECT fnumber, fmonthdepre, faccumdepre FROM t_fa_card_fin WHERE forg = ? AND fbizperiodid = 202612"
                + " AND fendperiodid > 202612", ORG)) {
            cards.put((String) row[0], row[1] + " / " + row[2]);
        }
        return cards;
    }

    @Test
    void threadPoolRunDepreciatesEachMethodOnceAndLogsSuccess() {
        Map<String, String> expected = Map.of("F2101", "93.82 / 1293.82", "F2102", "140 / 1940", "F2103", "150 / 2150",
                "F2104", "0 / 500");
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        assertEquals(expected, decemberCards());
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(false, BOOK);
        assertEquals(expected, decemberCards());
        assertEquals(4, rows("SELECT fid FROM t_fa_card_fin WHERE forg = ? AND fendperiodid = 202612", ORG).size());
        assertEquals("383.82", rows("SELECT ftotaldepreamount FROM t_fa_depre_sum WHERE forgid = ?", ORG).get(0)[0]);
        assertEquals(3, rows("SELECT fid FROM t_fa_depresplitdetail WHERE forgid = ?", ORG).size());
        assertEquals(List.of("SUC", "SUC"), rows("SELECT fstatus FROM t_fa_dis_depre_log WHERE forgid = ? ORDER BY fid", ORG)
                .stream().map(row -> row[0]).toList());
        assertTrue(rows("SELECT fid FROM t_fa_function_mutex").isEmpty());
    }

    @Test
    void unauditedBillOfThePeriodStopsTheRunWithItsLog() {
        DB.execute(DBRoute.of("fa"), "UPDATE t_fa_workload SET fbillstatus = 'A'", new Object[0]);
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        assertTrue(decemberCards().isEmpty());
        Object[] log = rows("SELECT fstatus, fneedredepre FROM t_fa_dis_depre_log WHERE forgid = ?", ORG).get(0);
        assertEquals("NEED_RE_DEPRE", log[0]);
    }

    @Test
    void messageQueueRunPublishesTheBatchAndKeepsTheLock() {
        DB.execute(DBRoute.of("fa"), "INSERT INTO t_fa_sysparam (fid, forgid, fkey, fvalue) VALUES (2999, 3, 'enabledisdepre', '1')",
                new Object[0]);
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        assertEquals(1, MQFactory.get().getMessages("fi.fa.depre_queue").size());
        assertEquals("INIT", rows("SELECT fstatus FROM t_fa_dis_depre_log_entry").get(0)[0]);
        assertEquals(1, rows("SELECT fid FROM t_fa_function_mutex WHERE fassetbookid = ?", BOOK).size());
        assertTrue(decemberCards().isEmpty());
    }

    @Test
    void predictionClearAndPeriodCloseComputeFromTheCards() {
        DailyDepreImpl impl = new DailyDepreImpl(true, "fa_depre");
        Map<String, Map<String, Map<String, Object>>> predicted = impl.predictPeriodDepe(ORG, 1L,
                BusinessDataServiceHelper.loadSingle(202702L, "bd_period"), true, false, Set.of("F2101", "F2102"));
        assertEquals(new BigDecimal("2075.33"), predicted.get("3_1_202701").get("F2102").get("accumdepre"));
        assertEquals(new BigDecimal("1481.46"), predicted.get("3_1_202702").get("F2101").get("accumdepre"));

        Map<String, Map<String, Object>> cleared = impl.clearPrePeriodDepe(ORG, 1L,
                BusinessDataServiceHelper.loadSingle(202612L, "bd_period"), Set.of("F2101"));
        assertEquals(0, new BigDecimal("1080").compareTo((BigDecimal) cleared.get("F2101").get("accumdepre")));
        assertEquals("SUCCESS", rows("SELECT fstatus FROM t_fa_operation_log WHERE foptype = 'CLEARPRE'").get(0)[0]);

        Set<Long> decemberRows = Set.of(2201L, 2202L, 2203L, 2204L);
        assertEquals(Set.of("F2101", "F2102", "F2103", "F2104"), impl.isNeedDeprePeriodClose(BOOK, decemberRows));
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        Set<Long> afterRun = new java.util.HashSet<>();
        rows("SELECT fid FROM t_fa_card_fin WHERE forg = ? AND fbizperiodid = 202612", ORG).forEach(row -> afterRun.add((Long) row[0]));
        assertTrue(new DailyDepreImpl(true, "fa_depre").isNeedDeprePeriodClose(BOOK, afterRun).isEmpty());
    }
}
