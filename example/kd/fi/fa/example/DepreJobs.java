/*
 * Jobs of the example start (see README): the daily depreciation of a book, as the host starts it from the
 * depreciation page or a schedule, with the cards, summary and log rows printed afterwards.
 */
package kd.fi.fa.example;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;

public class DepreJobs {
    /** Runs the named job; false when the job is not one of this class's. */
    public static boolean run(String job, String[] args) throws Exception {
        switch (job) {
            case "depre": {
                long bookId = Long.parseLong(args[0]);
                boolean needLock = args.length < 2 || !"nolock".equals(args[1]);
                int times = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                long orgId = BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook").getLong("org_id");
                for (int i = 0; i < times; i++) {
                    new DailyDepreImpl(true, "fa_depre", orgId).dailyDepre(needLock, bookId);
                }
                printDepreciation(orgId);
                return true;
            }
            default:
                return false;
        }
    }

    static void printDepreciation(long orgId) throws Exception {
        FaExample.printRows("financial cards of org " + orgId, "SELECT fid, fnumber, fbizperiodid, fendperiodid, fmonthdepre,"
                + " faccumdepre, faddupyeardepre, fdepredamount, fnetworth FROM t_fa_card_fin WHERE forg = ? ORDER BY fnumber, fbizperiodid", orgId);
        FaExample.printRows("depreciation summary", "SELECT fid, fperiodid, ftotaldepreamount, fdeprestatus FROM t_fa_depre_sum WHERE forgid = ?", orgId);
        FaExample.printRows("split details", "SELECT frealcardid, fassetcatid, fdepreamount FROM t_fa_depresplitdetail WHERE forgid = ? ORDER BY frealcardid", orgId);
        FaExample.printRows("depreciation log", "SELECT * FROM t_fa_dis_depre_log WHERE forgid = ?", orgId);
    }
}
