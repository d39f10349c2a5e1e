/*
 * Stand-in for the platform's bill-link tracker: which bills were pushed from which. The links are
 * the rows of entity botp_billtracker (source entity and bill id -> target entity and bill id),
 * read on H2 by the stand-in ORM.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {
    private static final String TRACKER = "botp_billtracker";

    /** Target bill ids by target entity, for the given source bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityName, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (DynamicObject link : links(entityName, billIds)) {
            targets.computeIfAbsent(link.getString("tbillentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return targets;
    }

    /** Whether the bill has a downstream bill. */
    public static boolean isPush(String entityName, Long billId) {
        return !links(entityName, new Long[] {billId}).isEmpty();
    }

    /** The downstream rows of the given source bills (one link level). */
    public static List<BFRow> loadBillLinkDown(String entityName, Long[] billIds, boolean includeSelf) {
        List<BFRow> rows = new ArrayList<>();
        for (DynamicObject link : links(entityName, billIds)) {
            rows.add(new BFRow(new BFRowId(link.getLong("tbillid"))));
        }
        return rows;
    }

    private static List<DynamicObject> links(String entityName, Long[] billIds) {
        QFilter[] filters = {new QFilter("sbillentity", "=", entityName),
                new QFilter("sbillid", "in", Arrays.asList(billIds))};
        return ORM.query(TRACKER, "tbillentity, tbillid", filters, null, -1);
    }
}
