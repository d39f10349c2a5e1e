/*
 * Jobs of the example start (see README): the daily depreciation of a book, as the host starts it from the
 * depreciation page or a schedule, with the cards, summary and log rows printed afterwards.
 */
package kd.fi.fa.example;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;

/**
 * Each depreciation job runs DailyDepreImpl in process and then shows what the run wrote by
 * querying the tables directly through FaExample.printRows.
 */
public class DepreJobs {
    /** Runs the named job; false when the job is not one of this class's. */
    public static boolean run(String job, String[] args) throws Exception {
        switch (job) {
            case "depre": {
                long bookId = Long.parseLong(args[0]);
                // Locking is on unless the second argument is exactly "nolock": "depre 10 nolock
                // 3" runs three times without the lock, "depre 10 lock" runs once with it.
                boolean needLock = args.length < 2 || !"nolock".equals(args[1]);
                // The optional third argument repeats the whole run that many times; zero or a
                // negative count skips the run and only prints.
                int times = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                DynamicObject book = BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook");
                // When the book is not found, org 0 is used both for the run and for the printed
                // queries.
                long orgId = book == null ? 0L : book.getLong("org_id");
                for (int i = 0; i < times; i++) {
                    new DailyDepreImpl(true, "fa_depre", orgId).dailyDepre(needLock, bookId);
                }
                printDepreciation(orgId);
                return true;
            }
            case "depre-mq": {
                long bookId = Long.parseLong(args[0]);
                boolean needLock = args.length < 2 || !"nolock".equals(args[1]);
                // Here the book must exist, since its org id is read straight from the loaded
                // object.
                long orgId = BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook").getLong("org_id");
                // The host's system parameter page: message-queue depreciation on for the org.
                DB.execute(DBRoute.of("fa"), "INSERT INTO t_fa_sysparam (fid, forgid, fkey, fvalue) VALUES (?, ?, ?, ?)",
                        new Object[]{DB.genLongId("t_fa_sysparam"), orgId, "enabledisdepre", "1"});
                // The parameter row is inserted before the run so the run can read it; main's
                // setUp drops all objects on each launch, so the row does not pile up across
                // launches.
                new DailyDepreImpl(true, "fa_depre", orgId).dailyDepre(needLock, bookId);
                // After the run, the messages are read back from the fi.fa.depre_queue queue
                // through MQFactory.
                FaExample.print("published depreciation messages", MQFactory.get().getMessages("fi.fa.depre_queue"));
                FaExample.printRows("depreciation log entries", "SELECT e.fid, e.fbatchno, e.fstatus, e.fcount FROM t_fa_dis_depre_log_entry e"
                        + " INNER JOIN t_fa_dis_depre_log l ON l.fid = e.fid WHERE l.forgid = ?", orgId);
                FaExample.printRows("depreciation summary", "SELECT fid, fperiodid, ftotaldepreamount, fdeprestatus FROM t_fa_depre_sum WHERE forgid = ?", orgId);
                // Function lock rows are printed for all books, with no org filter.
                FaExample.printRows("function locks", "SELECT fobject, fassetbookid FROM t_fa_function_mutex");
                return true;
            }
            case "depre-predict": {
                // args[0] and args[1] go as the first two ids, args[2] is the period id loaded
                // from bd_period, and an optional args[3] becomes a set through numbers.
                DynamicObject period = BusinessDataServiceHelper.loadSingle(Long.valueOf(args[2]), "bd_period");
                FaExample.print("predicted depreciation up to " + args[2], new DailyDepreImpl(true, "fa_depre")
                        .predictPeriodDepe(Long.valueOf(args[0]), Long.valueOf(args[1]), period, true, false, numbers(args, 3)));
                return true;
            }
            case "depre-clearpre": {
                DynamicObject period = BusinessDataServiceHelper.loadSingle(Long.valueOf(args[2]), "bd_period");
                // Same argument layout as depre-predict; the operation log is printed afterwards
                // with no filter.
                FaExample.print("values without the prior period's depreciation", new DailyDepreImpl(true, "fa_depre")
                        .clearPrePeriodDepe(Long.valueOf(args[0]), Long.valueOf(args[1]), period, numbers(args, 3)));
                FaExample.printRows("operation log", "SELECT foptype, fperiodid, fcount, fstatus, fresult FROM t_fa_operation_log");
                return true;
            }
            case "depre-close": {
                long bookId = Long.parseLong(args[0]);
                long orgId = BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook").getLong("org_id");
                // The check runs before and after one locked run, with the active card set
                // recomputed each time, so the two prints show the result of
                // isNeedDeprePeriodClose on either side of the run.
                FaExample.print("cards still to depreciate", new DailyDepreImpl(true, "fa_depre").isNeedDeprePeriodClose(bookId, activeCards(bookId)));
                new DailyDepreImpl(true, "fa_depre", orgId).dailyDepre(true, bookId);
                FaExample.print("cards still to depreciate after the run",
                        new DailyDepreImpl(true, "fa_depre").isNeedDeprePeriodClose(bookId, activeCards(bookId)));
                return true;
            }
            default:
                return false;
        }
    }

    /** The book's financial card rows valid in its current period, as the host's period-close page passes them. */
    private static Set<Long> activeCards(long bookId) {
        // The current period is read from the book at each call, so the set follows the book's
        // period at the moment of the call.
        DynamicObject book = BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook");
        long periodId = book.getLong("curperiod_id");
        Set<Long> ids = new HashSet<>();
        // A card row counts when bizperiod <= current period < endperiod: for current period 5, a
        // row with bizperiod 3 and endperiod 5 is left out, and one with bizperiod 5 and endperiod
        // 9 is kept.
        for (DynamicObject card : QueryServiceHelper.query("fa_card_fin", "id", new QFilter[]{new QFilter("assetbook", "=", bookId),
                new QFilter("bizperiod", "<=", periodId), new QFilter("endperiod", ">", periodId)})) {
            ids.add(card.getLong("id"));
        }
        return ids;
    }

    /**
     * A missing argument gives an empty set; "A,B,A" gives {A, B}.
     */
    private static Set<String> numbers(String[] args, int index) {
        return args.length > index ? new HashSet<>(Arrays.asList(args[index].split(","))) : new HashSet<>();
    }

    /**
     * Read-only: prints, for one org, the card versions ordered by number and start period, then
     * the summary, the split details and all columns of the depreciation log.
     */
    static void printDepreciation(long orgId) throws Exception {
        FaExample.printRows("financial cards of org " + orgId, "SELECT fid, fnumber, fbizperiodid, fendperiodid, fmonthdepre,"
                + " faccumdepre, faddupyeardepre, fdepredamount, fnetworth FROM t_fa_card_fin WHERE forg = ? ORDER BY fnumber, fbizperiodid", orgId);
        FaExample.printRows("depreciation summary", "SELECT fid, fperiodid, ftotaldepreamount, fdeprestatus FROM t_fa_depre_sum WHERE forgid = ?", orgId);
        FaExample.printRows("split details", "SELECT frealcardid, fassetcatid, fdepreamount FROM t_fa_depresplitdetail WHERE forgid = ? ORDER BY frealcardid", orgId);
        FaExample.printRows("depreciation log", "SELECT * FROM t_fa_dis_depre_log WHERE forgid = ?", orgId);
    }
}
