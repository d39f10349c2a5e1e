/*
 * Computes one period's depreciation for a set of a book's financial cards: each card is read,
 * judged due or not, given a new version or reuse of this period's version, and then handed to
 * DepreCard for the amounts. The first constructor takes the book's current period and reads cards
 * from the database; the second takes a given period with optional seed cards and sets predict.
 * setNoEnterWkRealSet must be called before depreFinCards for its set to apply. Rows are saved
 * through SaveServiceHelper only when updateDB is true, and workloads come from t_fa_workload.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 账簿的一次折旧：对一批财务卡片按账簿期间计提折旧。
 * <p>
 * 财务卡片按业务期间分版本：一行从 bizperiod 起生效，到 endperiod（不含）止。计提本期时，旧版本的 endperiod 置为本期，
 * 新版本从本期起生效并带本期折旧；卡片本期已有版本（同期重复计提）时先撤回本期折旧再重算，不重复累计。
 * 预测时（带种子卡片的构造）只在卡片副本上计算，不写库。
 */
public class DepreBook {

    /**
     * All workload queries use the fa route.
     */
    private static final DBRoute route = DBRoute.of("fa");

    private final DynamicObject book;
    /** 计提期间 */
    private final DynamicObject period;
    /** 上一预测期间计算后的卡片（财务卡片id -> 卡片副本）；为 null 时从库中读取 */
    private final Map<Long, DynamicObject> seedFinCards;
    /**
     * True only for the second constructor; it is passed to each DepreCard, and it makes
     * depreFinCards compute a same-period card instead of returning it unchanged.
     */
    private final boolean predict;
    private Date beginDate;
    private Set<Long> noEnterWkRealSet = Collections.emptySet();
    private boolean clearPreDepre;

    /**
     * 按账簿当前期间计提
     */
    public DepreBook(DynamicObject book) {
        this.book = book;
        // The period is loaded by the book's curperiod_id, so the book object must carry that
        // field.
        this.period = BusinessDataServiceHelper.loadSingle(book.getLong("curperiod_id"), "bd_period");
        this.seedFinCards = null;
        this.predict = false;
    }

    /**
     * 按指定期间计算（预测或清除前期折旧），seedFinCards 为上一期间计算后的卡片
     */
    public DepreBook(DynamicObject book, DynamicObject period, Map<Long, DynamicObject> seedFinCards) {
        this.book = book;
        // Only the id of the given period is used; the period is loaded again from bd_period.
        this.period = BusinessDataServiceHelper.loadSingle(period.getLong("id"), "bd_period");
        this.seedFinCards = seedFinCards;
        this.predict = true;
    }

    public DynamicObject getBook() {
        return book;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * 工作量法下本期未录入工作量的实物卡片id：这些卡片本期不计提
     */
    public void setNoEnterWkRealSet(Set<Long> noEnterWkRealSet) {
        // null becomes an empty set, so the contains check in depreFinCards needs no null test.
        this.noEnterWkRealSet = noEnterWkRealSet == null ? Collections.emptySet() : noEnterWkRealSet;
    }

    public boolean isClearPreDepre() {
        return clearPreDepre;
    }

    public void setClearPreDepre(boolean clearPreDepre) {
        this.clearPreDepre = clearPreDepre;
    }

    /**
     * 计提一批财务卡片的折旧。
     *
     * @param finIds 财务卡片id
     * @param updateDB 是否写回卡片（预测时为 false，只在副本上计算）
     * @param addCardLock 是否加卡片锁；写库在调用方的事务内进行，卡片行由事务锁定
     * @param clearPre 为 true 时只撤回卡片所在业务期间的折旧，得到清除前期折旧后的值，不计提本期
     * @return 计算后的卡片
     */
    public List<DepreCard> depreFinCards(Set<Long> finIds, boolean updateDB, boolean addCardLock, boolean clearPre) {
        List<DepreCard> cards = new ArrayList<>(finIds.size());
        long periodId = period.getLong("id");
        for (Long finId : finIds) {
            // A seed card takes precedence over the database copy, so a forecast builds on the
            // previous period's in-memory result; ids missing from the seeds are loaded.
            DynamicObject stored = seedFinCards != null && seedFinCards.containsKey(finId) ? seedFinCards.get(finId)
                    : BusinessDataServiceHelper.loadSingle(finId, "fa_card_fin");
            // Ids with no card are skipped, so the returned list can be shorter than finIds.
            if (stored == null) {
                continue;
            }
            long realCardId = stored.getLong("realcard_id");
            // Equal start periods mean the card already has a version for the period being
            // computed.
            boolean samePeriod = stored.getLong("bizperiod_id") == periodId;
            if (clearPre) {
                // The clear branch works on a copy and saves nothing, even when updateDB is true;
                // the workload comes from the card's own bizperiod, not from this book's period.
                DynamicObject card = stored.copy(false);
                DepreCard depreCard = new DepreCard(card, false, true, false);
                depreCard.revertPeriodDepre(periodWorkload(realCardId, stored.getLong("bizperiod_id")));
                cards.add(depreCard);
                continue;
            }
            // 与折旧执行的选卡规则一致：上期卡片剩余可折旧额为 0 时不计提
            boolean needDepre = stored.getBoolean("isneeddepre") && stored.getLong("clearperiod_id") == 0L
                    && !noEnterWkRealSet.contains(realCardId) && (samePeriod || DepreCard.depreciable(stored).signum() != 0);
            // Applies only to a plain check with no write and no forecast; the stored object is
            // wrapped as it is and no workload is read.
            if (samePeriod && !updateDB && !predict) {
                // 检查本期是否还需计提：本期已计提的卡片不再需要
                cards.add(new DepreCard(stored, false, false, false));
                continue;
            }
            BigDecimal workload = periodWorkload(realCardId, periodId);
            DynamicObject card;
            // When writing, the stored version is updated in place; otherwise a copy keeps the
            // stored object unchanged.
            if (samePeriod) {
                card = updateDB ? stored : stored.copy(false);
            } else {
                // The copy becomes the new version starting at this period, made with updateDB as
                // its flag.
                card = stored.copy(updateDB);
                card.set("bizperiod", period);
                if (updateDB) {
                    // With endperiod exclusive, closing the old version at period p leaves it
                    // covering up to p while the new one starts at p, so the two ranges never
                    // overlap; the old version is saved before the new one is computed.
                    stored.set("endperiod", period);
                    SaveServiceHelper.save(new DynamicObject[]{stored});
                }
            }
            // True only for a new version whose previous version lies in another period year, for
            // example year N before and year N+1 now; a rerun in the same period is never counted
            // as the first of the year.
            boolean firstPeriodOfYear = !samePeriod && stored.getDynamicObject("bizperiod") != null
                    && stored.getDynamicObject("bizperiod").getInt("periodyear") != period.getInt("periodyear");
            DepreCard depreCard = new DepreCard(card, needDepre, false, predict);
            if (samePeriod) {
                // Removing this period's depreciation first, with this period's workload, makes
                // depre add it once rather than twice.
                depreCard.revertPeriodDepre(workload);
            }
            depreCard.depre(workload, firstPeriodOfYear);
            if (updateDB) {
                SaveServiceHelper.save(new DynamicObject[]{card});
            }
            cards.add(depreCard);
        }
        return cards;
    }

    /** 实物卡片在期间录入的工作量合计 */
    private BigDecimal periodWorkload(long realCardId, long periodId) {
        // SUM over no matching rows still returns one row with a null value, which becomes zero
        // below.
        String sql = "SELECT SUM(fworkload) fworkload FROM t_fa_workload WHERE frealcardid = ? AND fperiodid = ?"
                + " AND fdepreuseid = ?";
        try (DataSet ds = DB.queryDataSet("DepreBook.periodWorkload", route, sql,
                new Object[]{realCardId, periodId, book.getLong("depreuse_id")})) {
            for (Row row : ds) {
                BigDecimal workload = row.getBigDecimal("fworkload");
                return workload == null ? BigDecimal.ZERO : workload;
            }
        }
        // Reached only when the data set has no row at all.
        return BigDecimal.ZERO;
    }
}
