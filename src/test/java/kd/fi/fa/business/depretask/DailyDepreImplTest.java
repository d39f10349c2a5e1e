/*
 * Tests daily depreciation runs for book 3 and org 3 on shipped data. Direct runs write December
 * card rows, a summary, split details and run logs; other tests cover a run blocked by a bill in
 * status A, the message-queue path, and prediction, clearing and period-close checks. Each test
 * reloads the example data and empties the in-memory queue first. Query results turn BigDecimals
 * into plain strings, so amounts compare as text, for example "140" rather than "140.00".
 */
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
        // Clearing the queue makes the later message count include only this test's publish.
        MQFactory.get().clear();
    }

    private static List<Object[]> rows(String sql, Object... params) {
        List<Object[]> rows = new java.util.ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("fa"), sql, params)) {
            // Values are read by column position, so they follow the SELECT order.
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
        // Takes rows whose fbizperiodid is 202612 and whose fendperiodid lies after it. If a card
        // number repeats, HashMap keeps the last row.
        for (Object[] row : rows("SELECT fnumber, fmonthdepre, faccumdepre FROM t_fa_card_fin WHERE forg = ? AND fbizperiodid = ?"
                + " AND fendperiodid > ?", ORG, 202612L, 202612L)) {
            cards.put((String) row[0], row[1] + " / " + row[2]);
        }
        return cards;
    }

    /** A straight-line card of book 3 depreciated up to 2026-11, with its own real card. */
    private static void addCard(long id, int originalVal, int accumDepre, int residualVal, int preUsing, int depred) {
        // The real card reuses id as its fid and master id, so the financial row can point at it
        // through both frealcardid and frealcardmasterid.
        DB.execute(DBRoute.of("fa"), "INSERT INTO t_fa_card_real (fid, fnumber, fmasterid, forgid, fassetcatid, fisbak, fbillstatus)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{id, "R" + id, id, ORG, 3L, "0", "C"});
        // The financial row starts in 202611 with end period 99999999, depreciation method 1 and
        // currency 1. The other arguments fill the original value, accumulated depreciation,
        // residual, usage and used-amount columns.
        DB.execute(DBRoute.of("fa"), "INSERT INTO t_fa_card_fin (fid, fnumber, forg, fdepreuseid, fassetbookid, fbizperiodid, fendperiodid,"
                + " fassetcatid, frealcardid, frealcardmasterid, fdepremethodid, fcurrencyid, fbasecurrencyid, foriginalval, faccumdepre,"
                + " fpreresidualval, fpreusingamount, fdepredamount, fisneeddepre, fbillstatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, "F" + id, ORG, 1L, BOOK, 202611L, 99999999L, 3L, id, id, 1L, 1L, 1L, originalVal, accumDepre,
                        residualVal, preUsing, depred, "1", "C"});
    }

    @Test
    void threadPoolRunDepreciatesEachMethodOnceAndLogsSuccess() {
        // The month figures add up to the summary total checked below: 93.82 + 140 + 150 + 0 =
        // 383.82.
        Map<String, String> expected = Map.of("F2101", "93.82 / 1293.82", "F2102", "140 / 1940", "F2103", "150 / 2150",
                "F2104", "0 / 500");
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        assertEquals(expected, decemberCards());
        // A second run with the flag false must leave the December values unchanged.
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(false, BOOK);
        assertEquals(expected, decemberCards());
        assertEquals(4, rows("SELECT fid FROM t_fa_card_fin WHERE forg = ? AND fendperiodid = ?", ORG, 202612L).size());
        assertEquals("383.82", rows("SELECT ftotaldepreamount FROM t_fa_depre_sum WHERE forgid = ?", ORG).get(0)[0]);
        assertEquals(3, rows("SELECT fid FROM t_fa_depresplitdetail WHERE forgid = ?", ORG).size());
        // Each of the two runs logs SUC.
        assertEquals(List.of("SUC", "SUC"), rows("SELECT fstatus FROM t_fa_dis_depre_log WHERE forgid = ? ORDER BY fid", ORG)
                .stream().map(row -> row[0]).toList());

        // Links a voucher to the summary. A further run must then fail: it must leave the summary
        // and split rows as they were, log FAI with the voucher message, and leave no mutex row
        // behind.
        DB.execute(DBRoute.of("fa"), "INSERT INTO t_fa_billvoucher (fid, fbillid, fentity, fvoucherid) SELECT 2998, fid, ?, 1"
                + " FROM t_fa_depre_sum WHERE forgid = ?", new Object[]{"fa_depre_sum", ORG});
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        assertEquals(1, rows("SELECT fid FROM t_fa_depre_sum WHERE forgid = ?", ORG).size());
        assertEquals(3, rows("SELECT fid FROM t_fa_depresplitdetail WHERE forgid = ?", ORG).size());
        Object[] failed = rows("SELECT fstatus, fresult FROM t_fa_dis_depre_log WHERE forgid = ? ORDER BY fid DESC", ORG).get(0);
        assertEquals("FAI", failed[0]);
        assertTrue(((String) failed[1]).contains("当期或后续期间折旧汇总已生成凭证，操作失败。"));
        assertTrue(rows("SELECT fid FROM t_fa_function_mutex").isEmpty());
    }

    @Test
    void unauditedBillOfThePeriodStopsTheRunWithItsLog() {
        // Sets every workload bill to status A. The run must then write no December card rows and
        // must log NEED_RE_DEPRE.
        DB.execute(DBRoute.of("fa"), "UPDATE t_fa_workload SET fbillstatus = ?", new Object[]{"A"});
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        assertTrue(decemberCards().isEmpty());
        Object[] log = rows("SELECT fstatus, fneedredepre FROM t_fa_dis_depre_log WHERE forgid = ?", ORG).get(0);
        assertEquals("NEED_RE_DEPRE", log[0]);
    }

    @Test
    void messageQueueRunPublishesTheBatchAndKeepsTheLock() {
        // Enables enabledisdepre for org 3 and adds 30 cards (ids 2210 to 2239). The run then
        // publishes one queue message instead of depreciating directly.
        DB.execute(DBRoute.of("fa"), "INSERT INTO t_fa_sysparam (fid, forgid, fkey, fvalue) VALUES (?, ?, ?, ?)",
                new Object[]{2999L, ORG, "enabledisdepre", "1"});
        for (long id = 2210; id < 2240; id++) {
            addCard(id, 1000, 100, 0, 120, 12);
        }
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        assertEquals(1, MQFactory.get().getMessages("fi.fa.depre_queue").size());
        Object[] entry = rows("SELECT fstatus, fids FROM t_fa_dis_depre_log_entry").get(0);
        assertEquals("INIT", entry[0]);
        // The second ";" segment of fids lists 34 ids. This count matches the 30 added cards plus
        // the four cards of org 3 checked in the first test.
        assertEquals(34, ((String) entry[1]).split(";")[1].split(",").length);
        // The book 3 lock row is still present after the call returns, and no December rows exist
        // yet.
        assertEquals(1, rows("SELECT fid FROM t_fa_function_mutex WHERE fassetbookid = ?", BOOK).size());
        assertTrue(decemberCards().isEmpty());
    }

    @Test
    void predictionClearAndPeriodCloseComputeFromTheCards() {
        DailyDepreImpl impl = new DailyDepreImpl(true, "fa_depre");
        // Predicts through 202702 for F2101 and F2102. Results are keyed by a string joining 3, 1
        // and the period id, and then by card number.
        Map<String, Map<String, Map<String, Object>>> predicted = impl.predictPeriodDepe(ORG, 1L,
                BusinessDataServiceHelper.loadSingle(202702L, "bd_period"), true, false, Set.of("F2101", "F2102"));
        // These are the same accumulated figures as in the card forecast report: 2075.33 for F2102
        // in 202701 and 1481.46 for F2101 in 202702.
        assertEquals(new BigDecimal("2075.33"), predicted.get("3_1_202701").get("F2102").get("accumdepre"));
        assertEquals(new BigDecimal("1481.46"), predicted.get("3_1_202702").get("F2101").get("accumdepre"));

        Map<String, Map<String, Object>> cleared = impl.clearPrePeriodDepe(ORG, 1L,
                BusinessDataServiceHelper.loadSingle(202612L, "bd_period"), Set.of("F2101"));
        // compareTo ignores scale. After clearing, F2101 has accumulated depreciation 1080 and net
        // worth 10920, which add up to 12000.
        assertEquals(0, new BigDecimal("1080").compareTo((BigDecimal) cleared.get("F2101").get("accumdepre")));
        assertEquals(0, new BigDecimal("10920").compareTo((BigDecimal) cleared.get("F2101").get("networth")));
        assertEquals("SUCCESS", rows("SELECT fstatus FROM t_fa_operation_log WHERE foptype = ?", "CLEARPRE").get(0)[0]);

        // Before any run, all four December rows 2201 to 2204 block period close. After a run, the
        // rows of 202612 block nothing.
        Set<Long> decemberRows = Set.of(2201L, 2202L, 2203L, 2204L);
        assertEquals(Set.of("F2101", "F2102", "F2103", "F2104"), impl.isNeedDeprePeriodClose(BOOK, decemberRows));
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        Set<Long> afterRun = new java.util.HashSet<>();
        rows("SELECT fid FROM t_fa_card_fin WHERE forg = ? AND fbizperiodid = ?", ORG, 202612L).forEach(row -> afterRun.add((Long) row[0]));
        assertTrue(new DailyDepreImpl(true, "fa_depre").isNeedDeprePeriodClose(BOOK, afterRun).isEmpty());
    }

    @Test
    void usedUpCardKeepsItsPeriodsAndFullyDepreciatedCardLetsThePeriodClose() {
        // F2205 is used up, with 120 of 120 usage spent. F2206 is fully depreciated, since 1000 -
        // 900 accumulated - 100 residual leaves 0.
        addCard(2205, 1000, 800, 0, 120, 120);
        addCard(2206, 1000, 900, 100, 120, 100);
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        new DailyDepreImpl(true, "fa_depre", ORG).dailyDepre(true, BOOK);
        // After two runs, F2205's December row has 0 month depreciation, and its used amount stays
        // at 120.
        assertEquals(List.of("0", "120"), List.of(rows("SELECT fmonthdepre, fdepredamount FROM t_fa_card_fin WHERE fnumber = ?"
                + " AND fbizperiodid = ?", "F2205", 202612L).get(0)));
        Set<Long> active = new java.util.HashSet<>();
        // Active rows are those that start by 202612 and end after it. They include F2206's row
        // 2206, and even so the period-close check finds nothing to block.
        rows("SELECT fid FROM t_fa_card_fin WHERE forg = ? AND fbizperiodid <= ? AND fendperiodid > ?", ORG, 202612L, 202612L)
                .forEach(row -> active.add((Long) row[0]));
        assertTrue(active.contains(2206L));
        assertTrue(new DailyDepreImpl(true, "fa_depre").isNeedDeprePeriodClose(BOOK, active).isEmpty());
    }
}
