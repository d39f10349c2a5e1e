/*
 * Computes fixed-asset depreciation for an asset book. dailyDepre validates the book, then
 * depreciates eligible financial cards either on a local thread pool or as message-queue batches.
 * The clear, period-close check and forecast methods reuse the same batching with database writes
 * off. Card ids are cut into batches of oneThreadCardNum, and each batch is run by a DepreThread
 * in its own transaction through depreForABatch and DepreBook.depreFinCards. The submitting thread
 * holds a lock while it queues batches, then waits until workers counting themselves in
 * finishThreadCount reach the batch count and notify it. A shared DepreThreadResult gathers
 * exceptions and computed values, and disLogId ties each worker's log row to the run's main log.
 */
package kd.fi.fa.business.depretask;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.depreciation.ChangeBillStrategy;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.depreciation.DepreCard;
import kd.fi.fa.business.depreciation.DepreForecast;
import kd.fi.fa.business.depreciation.FaDepreCheckUtils;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.DisDepreMessage;
import kd.fi.fa.business.po.DisDepreMsgCache;
import kd.fi.fa.business.po.FaDisDepreLogEntryInsertPo;
import kd.fi.fa.business.po.FaDisDepreLogEntryUpdatePo;
import kd.fi.fa.business.po.FaDisDepreLogPo;
import kd.fi.fa.business.po.FaDisDepreLogPo4Repair;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.reposimpl.ObjectPool;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaDisDepreLogUtils;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

public class DailyDepreImpl {
    /**
     * Name used for the worker pool, the logger and the main card query, so pool threads, log
     * lines and queries can be traced back to this class.
     */
    private static final String algo = "kd.fi.fa.business.depretask.DailyDepreImpl";
    // 折旧线程数
    public static final int THREAD_SIZE = Integer.parseInt(System.getProperty("prop.fi.fa.depre.threadcount", "3"));
    /**
     * Fixed pool shared by every instance. Its size is THREAD_SIZE, read once at class load from
     * the prop.fi.fa.depre.threadcount system property, with 3 when the property is unset.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(algo, THREAD_SIZE);
    private final Log logger = LogFactory.getLog(algo);
    /**
     * Number of DepreThread runs finished in the current round. A worker wakes the waiting caller
     * when this equals the round's batch count, so it has to be 0 when a round starts;
     * isNeedDeprePeriodClose and predictPeriodDepe reset it after each of their rounds.
     */
    private AtomicInteger finishThreadCount = new AtomicInteger(0);


    /**
     * Suffix appended to the book id to form the progress-cache key written by getAmounts.
     */
    public static final String CACHE_KEY = "DailyDepreImpl_cacheKey";

    /**
     * Route to the fa database, used by the card queries in clearPrePeriodDepe and
     * queryNumberByBookIdAndParse.
     */
    private static final DBRoute faDBRoute = DBRoute.of("fa");

    /**
     * Static, so once checkUpgradeMasterId has passed, every later instance in this JVM skips the
     * check.
     */
    private static boolean completedUpgrade = false;

    /** 折旧进度缓存 */
    IAppCache cache = AppCache.get("fa");
    // 已计提卡片数量
    private int depreFinCount = 0;
    // 单线程处理折旧卡片数量
    private int oneThreadCardNum = 1999;
    /**
     * Copied into each main log record; it stays false, the automatic case, when the constructor
     * receives null.
     */
    private Boolean isManual = false;   // 默认是自动折旧
    /**
     * Caller entity recorded in the logs. predictPeriodDepe also compares it with fa_card_fin to
     * decide which periods write a main log; the default is a single space when null is passed.
     */
    private String fromEntityName = " ";
    /**
     * Id of the current main log row, or of the operation log in clearPrePeriodDepe; 0 means none
     * has been inserted yet. Worker threads read this field when they write their sub-task rows,
     * so it must not change while a round is running.
     */
    private Long disLogId = 0L;

    /**
     * Only the orgId constructor sets this, from the org's enabledisdepre system parameter. With
     * the two-argument constructor it stays false and dailyDepre takes the in-process thread-pool
     * path.
     */
    private boolean enabledisdepre = false;//是否启用消息队列分批折旧

    /**
     * Null arguments keep the field defaults, and message-queue batching stays off.
     */
    public DailyDepreImpl(Boolean isManual, String fromEntityName) {
        if (isManual != null) {
            this.isManual = isManual;
        }
        if (fromEntityName != null) {
            this.fromEntityName = fromEntityName;
        }
    }

    /**
     * Like the two-argument form, but it also reads the enabledisdepre parameter for the org.
     * orgId is therefore mandatory, and a null one fails before any field is set.
     */
    public DailyDepreImpl(Boolean isManual, String fromEntityName, Long orgId) {
        if (orgId == null) {
            throw new KDBizException(ResManager.loadKDString("orgId不能为空", "DailyDepreImpl_9", "fi-fa-business"));
        }
        this.enabledisdepre = SystemParamHelper.getBooleanParam("enabledisdepre", orgId, false);
        if (isManual != null) {
            this.isManual = isManual;
        }
        if (fromEntityName != null) {
            this.fromEntityName = fromEntityName;
        }
    }


    /**
     * 计提折旧
     *
     * @param needLock    是否需要锁账簿
     * @param assetBookId 账簿id
     */
    public void dailyDepre(boolean needLock, Object assetBookId) {
        // Prefix of the failure text; the exception's string form is appended in the catch below.
        // The book and its org, use and period are read before the try, so a failure while loading
        // the book is not written to any log by this method.
        String errMsg = ResManager.loadKDString("出现系统异常：", "DailyDepreImpl_2", "fi-fa-business");

        // 查询账簿所需必要数据
        DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
        Long bookOrgId = bookObj.getLong("org_id");
        Long bookDepreuseId = bookObj.getLong("depreuse_id");
        Long bookCurperiodId = bookObj.getLong("curperiod_id");
        try {
            // 日志最后需要保存到数据库
            FaDisDepreLogPo logPo = new FaDisDepreLogPo(bookOrgId, bookDepreuseId, bookCurperiodId, (Long) assetBookId, 0, isManual, ContextUtil.getUserId(), fromEntityName, true);
            // The main log row is inserted first so every later failure can be recorded against
            // disLogId. If this insert itself fails, disLogId stays 0 and the catch writes a
            // repair log instead.
            disLogId = FaDisDepreLogUtils.insertDisDepreLog(logPo, true);

            // Runs before any card is touched and throws while the masterid upgrade of any listed
            // bill type is incomplete.
            checkUpgradeMasterId();

            if (assetBookId == null) {
                throw new KDBizException(ResManager.loadKDString("资产账簿为空", "DailyDepreImpl_0", "fi-fa-business"));
            }

            // Only a book in status C passes. Otherwise the run fails with the not-enabled
            // message, which the catch writes into the main log.
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", assetBookId), new QFilter("status", "=", "C")};
            if (!QueryServiceHelper.exists("fa_assetbook", filters)) {
                throw new KDBizException(ResManager.loadKDString("资产账簿未启用", "DailyDepreImpl_1", "fi-fa-business"));
            }

            // 检查账簿下组织是否有未审核的业务单据
            Map<String, Object[]> unFinishedCheckMap = checkUnFinishedBiz(bookObj);

            // Pending bills are not treated as an error. The main log gets NEED_RE_DEPRE together
            // with the JSON of the check map naming the blocking ids, and no card is depreciated.
            if (unFinishedCheckMap != null && (!unFinishedCheckMap.isEmpty())) {
                FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.NEED_RE_DEPRE, JSONUtils.toString(unFinishedCheckMap), true, true);
                return;
            }

            // 1、启用时通过消息队列分批折旧；2、未启用时 needLock == true 在账簿锁内执行，needLock == false 则直接执行
            if (enabledisdepre) {
                // On the locked path, batching runs inside the book's fa_new_depre mutex and a new
                // transaction. disDepreNumForBatch releases the mutex itself when it finds no
                // card; otherwise it passes needLock on to every batch message.
                if (needLock) {
                    FunctionMutexHelper.lockWithBook("fa_new_depre", bookObj, false, () -> {
                        try (TXHandle tx = TX.requiresNew()) {
                            try {
                                disDepreNumForBatch(assetBookId, needLock, disLogId);
                                tx.commit();
                            } catch (Throwable ex) {
                                tx.markRollback();
                                throw ex;
                            }
                        }
                    });
                } else {
                    // Without needLock, batches are published without the mutex or a transaction
                    // of their own.
                    disDepreNumForBatch(assetBookId, needLock, disLogId);
                }
            } else if (needLock) {
                // Thread-pool path under the book mutex. One new transaction wraps the run on this
                // thread, and any throwable marks it for rollback before reaching the outer catch.
                // Workers open their own requiresNew transactions on pool threads.
                FunctionMutexHelper.lockWithBook("fa_new_depre", bookObj, () -> {
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            depreNumForBatch(assetBookId, null, disLogId);
                            tx.commit();
                        } catch (Throwable ex) {
                            tx.markRollback();
                            throw ex;
                        }
                    }
                });
            } else {
                // Same as the locked path, but without the book mutex. A null number set means all
                // eligible cards of the book.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        depreNumForBatch(assetBookId, null, disLogId);
                        tx.commit();
                    } catch (Throwable ex) {
                        tx.markRollback();
                        throw ex;
                    }
                }
            }
        } catch (Throwable e) {
            // 未生成主任务日志时插入修复日志
            errMsg = errMsg + ThrowableHelper.toString(e);
            // disLogId is still 0 only when the main log insert failed, so in that case the error
            // can only go into a separate repair record.
            if (disLogId != 0) {
                FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.FAI, errMsg, false, true);
            } else {
                FaDisDepreLogPo4Repair logPoRepair = new FaDisDepreLogPo4Repair(bookOrgId, bookDepreuseId, bookCurperiodId, (Long) assetBookId, ContextUtil.getUserId(), fromEntityName, DepreStatusEnum2.FAI);
                logPoRepair.setResult(errMsg);
                FaDisDepreLogUtils.insertDisDepreLog4Repair(logPoRepair);
            }
        }
    }

    /**
     * Gathers ids from nine FaDepreCheckUtils queries for the book's org, use and current period.
     * Returns an empty map when the book has no current period or every result is empty. Otherwise
     * all nine results are put under the keys below, empty ones included, and dailyDepre stores
     * the map as JSON in the log.
     */
    private Map<String, Object[]> checkUnFinishedBiz(DynamicObject assetBookObj) throws IOException {
        Map<String, Object[]> checkResultMap = new HashMap<String, Object[]>(9);
        DynamicObject currentPeriod = assetBookObj.getDynamicObject("curperiod");
        // A book without a current period has nothing to check and is treated as having no pending
        // bills.
        if (currentPeriod == null) {
            return checkResultMap;
        }
        Long curPeriodId = assetBookObj.getLong(Fa.id("curperiod"));
        Long orgId = assetBookObj.getLong(Fa.id("org"));
        Long depreuseId = assetBookObj.getLong(Fa.id("depreuse"));
        Date beginDate = currentPeriod.getDate("begindate");
        Date endDate = currentPeriod.getDate("enddate");
        List<Object> unAuditCards = FaDepreCheckUtils.needAddCheckFinCard(orgId, depreuseId, beginDate, endDate);
        List<Object> unAuditMergedCards = FaDepreCheckUtils.needAddMergedCard(orgId, depreuseId, beginDate, endDate);

        Object[] clearObjects = FaDepreCheckUtils.clearBillIds(orgId, beginDate, endDate, depreuseId);
        Object[] useDeptChangeObjects = FaDepreCheckUtils.changeBillIdCommRealCardMethod(orgId, beginDate, endDate, "fa_change_dept");
        Object[] devalsObjects = FaDepreCheckUtils.deavalBillIds(orgId, depreuseId, curPeriodId);
        Object[] splitObjects = FaDepreCheckUtils.splitBillIds(orgId, beginDate, endDate);
        Object[] workLoadObjects = FaDepreCheckUtils.workLoadBillIds(orgId, depreuseId, curPeriodId);
        Object[] mergeObjects = FaDepreCheckUtils.mergeBillIds(orgId, beginDate, endDate);
        Object[] unAuditRealCards = FaDepreCheckUtils.needAuditCard(orgId, curPeriodId);

        if (CollectionUtils.isEmpty(unAuditCards)
                && ArrayUtils.isEmpty(clearObjects)
                && ArrayUtils.isEmpty(useDeptChangeObjects)
                && ArrayUtils.isEmpty(splitObjects)
                && ArrayUtils.isEmpty(devalsObjects)
                && ArrayUtils.isEmpty(workLoadObjects)
                && CollectionUtils.isEmpty(unAuditMergedCards)
                && ArrayUtils.isEmpty(mergeObjects)
                && ArrayUtils.isEmpty(unAuditRealCards)) {
            return checkResultMap;
        }
        checkResultMap.put("unAuditCards", unAuditCards.toArray());
        checkResultMap.put("unAuditMergedCards", unAuditMergedCards.toArray());
        checkResultMap.put("clearObjects", clearObjects);
        checkResultMap.put("useDeptChangeObjects", useDeptChangeObjects);
        checkResultMap.put("devalsObjects", devalsObjects);
        checkResultMap.put("splitObjects", splitObjects);
        checkResultMap.put("workLoadObjects", workLoadObjects);
        checkResultMap.put("mergeObjects", mergeObjects);
        checkResultMap.put("unAuditRealCards", unAuditRealCards);
        return checkResultMap;
    }

    // 校验各单据的 masterID 是否已完成升级
    private void checkUpgradeMasterId() {
        // Fast path after the first successful check; because the flag is static, it holds across
        // instances.
        if (completedUpgrade) {
            // 已经升级过，无需在校验
            logger.info("realcardmasterid字段已经全部升级完成，跳过checkUpgradeMasterId校验");
            return;
        }

        // Each of these five bill types needs a SUCCESS row in fa_upgrade_masterid_log. Initial
        // capacity 5 with load factor 1 holds them without resizing.
        Set<String> toUpgradeMasterIdBillTypeSet = new HashSet<>(5, 1);
        toUpgradeMasterIdBillTypeSet.add("fa_change_dept");
        toUpgradeMasterIdBillTypeSet.add("fa_clearbill");
        toUpgradeMasterIdBillTypeSet.add("fa_asset_devalue");
        toUpgradeMasterIdBillTypeSet.add("fa_assetsplitbill");
        toUpgradeMasterIdBillTypeSet.add("fa_card_fin");
        QFilter[] upMasterIdFilters = new QFilter[]{new QFilter("billtype", "in", toUpgradeMasterIdBillTypeSet), new QFilter("bizstatus", "=", "SUCCESS")};
        Set<String> upgradedMasterIdBillTypeSet = new HashSet<>(5, 1);

        DynamicObjectCollection masterUpgradeList = QueryServiceHelper.query("fa_upgrade_masterid_log", "billtype", upMasterIdFilters);
        // With no upgrade log rows at all, the cards are checked directly. If no fa_card_fin row
        // still has realcardmasterid 0, every type counts as upgraded; otherwise all five stay
        // listed and the run fails.
        if (masterUpgradeList == null || masterUpgradeList.size() == 0) {
            // 取不到值，使用单据过滤复查，卡片全量过滤 realcardmasterid = 0
            QFilter[] checkMasterIdfilters = new QFilter[]{new QFilter("realcardmasterid", "=", 0L)};
            boolean existToUpgradeData = QueryServiceHelper.exists("fa_card_fin", checkMasterIdfilters);
            if (!existToUpgradeData) {
                toUpgradeMasterIdBillTypeSet = Collections.EMPTY_SET;
            }
        } else {
            for (DynamicObject upgradeLog : masterUpgradeList) {
                upgradedMasterIdBillTypeSet.add(upgradeLog.getString("billtype"));
            }
            // Types with a SUCCESS row are removed. For example, rows for fa_clearbill and
            // fa_card_fin leave fa_change_dept, fa_asset_devalue and fa_assetsplitbill, and the
            // exception below names those three.
            toUpgradeMasterIdBillTypeSet.removeAll(upgradedMasterIdBillTypeSet);
        }

        if (CollectionUtils.isNotEmpty(toUpgradeMasterIdBillTypeSet)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据标识为%s的masterID未成功升级，请联系技术支持", "DailyDepreImpl_10", "fi-fa-business"), toUpgradeMasterIdBillTypeSet.toString()));
        } else {
            // Set only when nothing is left to upgrade, so a failed check is repeated on the next
            // run.
            completedUpgrade = true;
        }
    }

    /**
     * 多线程计提折旧并汇总
     *
     * @param assetBookId
     * @param numberSet
     * @param disLogId
     */
    private void depreNumForBatch(Object assetBookId, Set<String> numberSet, Long disLogId) {
        // Runs one in-process round with card updates and card locks on, closes the split task to
        // write the summary bill, and marks the main log successful. depreObj is declared outside
        // the try so the finally block can set status 3 on the summary bill when anything fails.
        DynamicObject depreObj = null;
        boolean isFail = false;
        String errMsg = ResManager.loadKDString("出现系统异常：", "DailyDepreImpl_2", "fi-fa-business");

        // Shared by every worker of this round; it collects their exceptions.
        DepreThreadResult depreThreadResult = new DepreThreadResult();

        // Start time handed to both DepreBook and the split task.
        Date beginDate = new Date();

        DepreSplitTask splitTask = null;
        try {
            long curTime = System.currentTimeMillis();
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");

            Map<Long, Long> finId2RealIdMap = new HashMap<>(1);
            Set<Long> noEnterWkRealSet = new HashSet<>(100);
            // A null numberSet selects every eligible card of the book and fills noEnterWkRealSet
            // with workload cards that have no current-period workload. A number set restricts the
            // query to those card numbers and leaves that set empty.
            if (numberSet == null) {
                 finId2RealIdMap = queryByBookIdAndParse(bookObj, noEnterWkRealSet);
            } else {
                 finId2RealIdMap = queryNumberByBookIdAndParse(bookObj, numberSet);
            }

            long bookOrgId = bookObj.getLong("org_id");
            long bookDepreuseId = bookObj.getLong("depreuse_id");
            long bookCurperiodId = bookObj.getLong("curperiod_id");

            Map<String, String> dimField = FaDepreUtil.getDimFieldMap();
            // 队列
            ArrayBlockingQueue<DepreThread> queue = new ArrayBlockingQueue<DepreThread>(THREAD_SIZE);
            // i counts ids in the batch being built. listsize below is the batch count rounded up:
            // for example, 5000 cards / 1999 = 2 remainder 1002, which gives 3 workers.
            int i = 0;
            Set<Long> finCardIdSet = new HashSet<Long>();
            Set<Long> realCardIdSet = new HashSet<Long>();
            // 线程数（向上取整）
            int listsize = (finId2RealIdMap.size() % oneThreadCardNum == 0 ? finId2RealIdMap.size() / oneThreadCardNum : finId2RealIdMap.size() / oneThreadCardNum + 1);

            // 线程完成通知锁
            Object lock = new Object();

            ObjectPool<Object> objPool = new ObjectPool<>();
            // One DepreBook is shared by all batches of the round.
            DepreBook bookBox = new DepreBook(bookObj);
            bookBox.setBeginDate(beginDate);//记录开始时间
            // Tells the book which workload-method real cards have no workload entered for the
            // period.
            bookBox.setNoEnterWkRealSet(noEnterWkRealSet);

            //准备工作前耗时
            logger.info("------用时：" + "DailyDepreImpl 数据查询准备：" + (System.currentTimeMillis() - curTime) + "s.");

            // 折旧汇总
            splitTask = new DepreSplitTask(bookOrgId, bookDepreuseId, bookCurperiodId, true, true, SplitMode.DETAILADDREVERSE);
            // Workers feed their real card ids to this task, and close() is called only after
            // every worker has finished.
            splitTask.setBeginDate(beginDate);
            // 折旧汇总单，失败时用于更新折旧状态
            depreObj = splitTask.depreSum;
            //记录任务总量
            FaDisDepreLogUtils.updateDisLogAllCount(disLogId, finId2RealIdMap.size());

            // Batch numbers start at 1 and key each worker's sub-task log row.
            int disBatchNo = 1;
            // The lock is held while batches are queued. The last worker to finish blocks on
            // synchronized(lock) until wait() below releases it, so its notifyAll cannot arrive
            // before the caller is waiting.
            synchronized (lock) {
                // The iterator advances only in the else branch. When i reaches oneThreadCardNum,
                // that turn dispatches the full batch instead of reading a card, and a full batch
                // left when the iterator runs dry is sent after the loop. For example, 4000 cards
                // give batches of 1999, 1999 and 2.
                for (Iterator<Map.Entry<Long, Long>> ite = finId2RealIdMap.entrySet().iterator(); ite.hasNext(); ) {
                    if (i == oneThreadCardNum) {
                        AssetBookDepreData data = new AssetBookDepreData(bookBox, finCardIdSet, realCardIdSet);
                        data.setDisBatchNo(disBatchNo++);
                        DepreThread t = new DepreThread(data, depreThreadResult, queue, dimField, lock, listsize, this, objPool, splitTask, true, true);

                        // put blocks while THREAD_SIZE workers are in the queue. Each worker
                        // removes itself in its finally block, so at most THREAD_SIZE batches are
                        // queued or running at once.
                        queue.put(t);
                        threadPool.executeIncludeRequestContext(t);
                        // Fresh sets are needed because the dispatched data object keeps
                        // references to the old ones.
                        finCardIdSet = new HashSet<Long>();
                        realCardIdSet = new HashSet<Long>();
                        i = 0;
                    } else {
                        // key -》 finId ，val -》 realId
                        Map.Entry<Long, Long> finId2RealId = ite.next();
                        finCardIdSet.add(finId2RealId.getKey());
                        realCardIdSet.add(finId2RealId.getValue());
                        i++;
                    }
                }

                // Sends the last batch, full or partial. For example, 3998 cards leave the second
                // 1999-card batch for this block.
                if (!finCardIdSet.isEmpty()) {
                    AssetBookDepreData data = new AssetBookDepreData(bookBox, finCardIdSet, realCardIdSet);
                    data.setDisBatchNo(disBatchNo++);
                    DepreThread t = new DepreThread(data, depreThreadResult, queue, dimField, lock, listsize, this, objPool, splitTask, true, true);

                    queue.put(t);
                    threadPool.executeIncludeRequestContext(t);
                }

                // Waits only when at least one batch was sent; with no card listsize is 0. Setting
                // listsize to -1 makes a single notification end the loop.
                while (listsize > 0) {
                    lock.wait();
                    listsize = -1;
                }
            }

            // Worker exceptions are caught on the pool threads and only recorded. The first one is
            // rethrown here, so the summary is not written when any batch failed.
            List<Exception> exceptions = depreThreadResult.getExceptions();
            if (exceptions.size() > 0) {
                throw exceptions.get(0);
            }


            try (TXHandle tx = TX.required()) {
                try {
                    // 更新汇总与分录
                    splitTask.close();
                    // The exception list is read again after close(), so anything recorded by then
                    // still stops the round before the cache is cleared and the log is marked
                    // successful.
                    List<Exception> exceptions2 = depreThreadResult.getExceptions();
                    if (exceptions2.size() > 0) {
                        throw exceptions2.get(0);
                    }

                    logger.info("------用时：" + "DailyDepreImpl折旧耗时：" + (System.currentTimeMillis() - curTime) + "s.");
                    //判断当期是否有卡片计提过
                    checkIfHasCardDepred(bookOrgId, bookDepreuseId, bookCurperiodId);
                    // 清除缓存
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_fa_card_fin");
                    // Drops cached t_fa_card_fin entities so later reads load the values the
                    // workers wrote.
                    cacheManager.removeByDt();
                } catch (Throwable ex) {
                    tx.markRollback();
                    throw ex;
                }
            }

            // 修改主任务的状态为成功
            FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.SUC, null, false, false);

            //总耗时
            logger.info("------用时：" + "DailyDepreImpl折旧、汇总总耗时：" + (System.currentTimeMillis() - curTime) + "s.");

        } catch (KDException e) {
            // A KDException is rethrown unchanged, and other exceptions are wrapped below with
            // error code 1. Both set isFail so the finally block flags the summary bill.
            isFail = true;
            errMsg = errMsg + ThrowableHelper.toString(e);
            throw e;
        } catch (Exception e) {
            isFail = true;
            errMsg = errMsg + ThrowableHelper.toString(e);
            throw new KDException(e, new ErrorCode("1", errMsg));
        } finally {
            // Status 3 is written to the summary bill in a separate transaction. A failure there
            // is only logged, so it never replaces the exception already propagating.
            if (isFail) {
                logger.error("折旧汇总保存失败:" + errMsg);
                // 发现报错，更新汇总表title的状态值
                if (depreObj != null) {
                    try (TXHandle tx = TX.required("accountmappingversion")) {
                        try {
                            DepreSplitSumUtils.updateDepreStatus(depreObj, "3");
                            tx.commit();
                        } catch (Throwable throwable) {
                            logger.error("updateDepreStatus", throwable);
                            tx.markRollback();
                            logger.error("折旧汇总保存失败后更新状态为3失败：" + ThrowableHelper.toString(throwable));
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过消息队列分批计提折旧
     *
     * @param assetBookId
     * @param needLock
     * @param disLogId
     */
    private void disDepreNumForBatch(Object assetBookId, boolean needLock, Long disLogId) {
        // 记录报错情况所使用的值
        String errMsg = ResManager.loadKDString("出现系统异常：", "DailyDepreImpl_2", "fi-fa-business");
        /** 账簿组织、折旧用途与当前期间ID **/
        Long bookOrgId = 0L;
        Long bookDepreuseId = 0L;
        Long bookCurperiodId = 0L;

        // Non-null once a summary bill has been loaded or created; the catch uses it to set status
        // 3.
        DynamicObject depreObj = null;
        try {
            // 查询账簿所需必要数据
            /* 账簿信息 */
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
            // Unless enable_sum_mutil_voucher is on for the org, a voucher already generated for
            // this or a later period stops the run with the voucher message.
            bookOrgId = bookObj.getLong("org_id");
            bookDepreuseId = bookObj.getLong("depreuse_id");
            bookCurperiodId = bookObj.getLong("curperiod_id");

            // 查询是否有凭证，有就结束
            boolean enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", bookOrgId, false);
            // 生成凭证校验，如果启用允许同期间生成多凭证，则跳过下面校验
            if (!enableSumMutilVoucher && FaDepreUtil.hasVoucher(bookOrgId, bookDepreuseId, bookCurperiodId, true)) {
                throw new KDBizException(ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "DepreSplitSum_0", "fi-fa-business"));
            }

            // key = finId ，val = realId
            Map<Long, Long> finId2RealIdMap = new HashMap<>(1);
            // Receives the real ids of workload-method cards with no workload in the current
            // period. The set travels to every batch inside DisDepreMsgCache.
            Set<Long> noEnterWkRealSet = new HashSet<>(100);
            finId2RealIdMap = queryByBookIdAndParse(bookObj, noEnterWkRealSet);

            //记录任务总量
            FaDisDepreLogUtils.updateDisLogAllCount(disLogId, finId2RealIdMap.size());

            // 查询当期折旧汇总单
            QFilter[] filters = new QFilter[]{new QFilter("period", "=", bookObj.get("curperiod_id")), new QFilter("assetbook", "=", assetBookId)};
            // Existing summary bills of this book for its current period.
            DynamicObjectCollection depres = QueryServiceHelper.query("fa_depre_sum", "id", filters);

            Set<Long> sumIdsSet = new HashSet<Long>(depres.size());
            // Ids of summaries that already have vouchers are removed. An existing bill is reused
            // only when at least one id is left.
            if (depres.size() > 0) {
                List<String> sumIdsList = new ArrayList<String>(depres.size());
                for (DynamicObject depre : depres) {
                    sumIdsSet.add(depre.getLong("id"));
                    sumIdsList.add(depre.getString("id"));
                }
                // 获取所有已经生成凭证的折旧汇总单
                Set<Long> existedVouncherSumIds = FaDepreUtil.getIds4HaveVouncher(sumIdsList, "fa_depre_sum");
                sumIdsSet.removeAll(existedVouncherSumIds);
            }
            // 存在未生成凭证的汇总单时加载
            if (sumIdsSet.size() > 0) {
                // Loaded with the same book-and-period filters as the query above. A reused bill
                // is set to status 1, while a new one comes from insertHeadByBook; either is saved
                // before the summary entries are initialised from the depreciation schema fields.
                depreObj = BusinessDataServiceHelper.loadSingle("fa_depre_sum", "id,billno,totaldepreamount,version,deprestatus,billstatus", filters);
            }
            // 如果是首次查询，我们生成一个新的
            if (depreObj == null) {
                // 初始化折旧汇总单
                depreObj = insertHeadByBook(assetBookId);
            } else {
                // 更新已有汇总单的状态
                DepreSplitSumUtils.updateDepreStatus(depreObj, "1");
            }

            // 保存折旧汇总
            SaveServiceHelper.save(new DynamicObject[]{depreObj});
            //1 获取折旧方案
            DynamicObject depreSchema = DepreSplitDetailUtils.priproGet(bookOrgId, bookDepreuseId);
            //2 解析方案字段
            List<String> schemaFields = DepreSplitDetailUtils.parsedepreScheme(depreSchema);
            //3 初始化汇总分录
            DepreSplitSumUtils.initSumAssEntry(bookOrgId, bookDepreuseId, bookCurperiodId, depreObj, schemaFields);


            //如果没有需要执行的卡片，更新属性，保存日志
            if (finId2RealIdMap.size() == 0) {
                // With no card to process, the summary gets status 2 and the main log is marked
                // successful. When the caller took the book mutex, it is released here before
                // returning.
                DepreSplitSumUtils.updateDepreStatus(depreObj, "2");
                FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.SUC, null, false, false);
                if (needLock) {
                    FunctionMutexHelper.releaseLockWithBook("fa_new_depre", bookObj);
                }
                return;
            }

            // i counts cards in the current batch, using the same rule as depreNumForBatch.
            int i = 0;
            // key -》 finId ，val -》 realId
            StringBuilder realIdsSb = new StringBuilder();
            // Each batch is stored as text: real ids and then finance ids, each followed by a
            // comma and joined by ';'. For example, cards 10→100 and 11→101 give
            // "100,101,;10,11,".
            StringBuilder finIdsSb = new StringBuilder();
            // Batch numbers start at 1, and each message shares its number with its sub-task log
            // row.
            int disBatchNo = 1;

            //  塞到消息队列里
            DisDepreMsgCache cache = new DisDepreMsgCache();
            // The same cache object is attached to every message and carries the workload set plus
            // the enabledisdepre and needLock flags.
            cache.setNoEnterWkRealSet(noEnterWkRealSet);
            cache.setEnabledisdepre(this.enabledisdepre);
            cache.setNeedLock(needLock);

            // Publisher created for fi and fi.fa.depre_queue; the finally block below closes it on
            // every exit.
            MessagePublisher msPublisher = MQFactory.get().createSimplePublisher("fi", "fi.fa.depre_queue");
            try {
                for (Iterator<Map.Entry<Long, Long>> ite = finId2RealIdMap.entrySet().iterator(); ite.hasNext(); ) {
                    // When oneThreadCardNum ids are collected, the turn publishes instead of
                    // reading a card. For example, 4000 cards give messages 1, 2 and 3 holding
                    // 1999, 1999 and 2 cards.
                    if (i == oneThreadCardNum) {
                        // 发消息
                        DisDepreMessage ms = new DisDepreMessage((Long) assetBookId, disLogId, disBatchNo);
                        ms.setCache(cache);
                        // The message goes out through publishInDbTranscation with a null first
                        // argument, and the sub-task log row is inserted after it.
                        msPublisher.publishInDbTranscation(null, ms);
                        // 插入子任务日志
                        FaDisDepreLogEntryInsertPo logEntryPo = new FaDisDepreLogEntryInsertPo(disLogId, disBatchNo);

                        String ids = realIdsSb.append(";").append(finIdsSb).toString();
                        logEntryPo.setIds(ids);

                        // Initial sub-task row for the batch, stored together with its ids text.
                        FaDisDepreLogUtils.insertInitDisDepreLogEntry(logEntryPo);

                        realIdsSb = new StringBuilder();
                        finIdsSb = new StringBuilder();

                        i = 0;
                        disBatchNo++;
                    } else {
                        // key -》 finId ，val -》 realId
                        Map.Entry<Long, Long> finId2RealId = ite.next();
                        realIdsSb.append(finId2RealId.getValue()).append(",");
                        finIdsSb.append(finId2RealId.getKey()).append(",");
                        i++;
                    }
                }

                // Sends the batch still being built, full or partial; it is empty only when the
                // map had no entries.
                if (finIdsSb.length() != 0) {
                    // 发消息
                    DisDepreMessage ms = new DisDepreMessage((Long) assetBookId, disLogId, disBatchNo);
                    ms.setCache(cache);
                    msPublisher.publishInDbTranscation(null, ms);
                    // 插入子任务日志
                    FaDisDepreLogEntryInsertPo logEntryPo = new FaDisDepreLogEntryInsertPo(disLogId, disBatchNo);
                    String ids = realIdsSb.append(";").append(finIdsSb).toString();
                    logEntryPo.setIds(ids);

                    FaDisDepreLogUtils.insertInitDisDepreLogEntry(logEntryPo);
                    disBatchNo++;
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                if (msPublisher != null) {
                    msPublisher.close();
                }
            }
            // No card is depreciated in this method. Its work ends once every batch is published
            // and logged.
            return;

        } catch (Exception e) {
            // 如果已经生成过单据头，则更新为失败状态
            if (depreObj != null) {
                // Status 3 is set in a transaction of its own, and a failure there is logged
                // rather than thrown.
                try (TXHandle headTx = TX.required()) {
                    try {
                        DepreSplitSumUtils.updateDepreStatus(depreObj, "3");
                        headTx.commit();
                    } catch (Throwable throwable) {
                        headTx.markRollback();
                        logger.error("折旧汇总保存失败后更新状态为3失败：" + ThrowableHelper.toString(e));
                    }
                }
            }
            // The thrown error code carries only the prefix text, with the original exception kept
            // as its cause.
            throw new KDException(e, new ErrorCode("1", errMsg));
        }
    }

    /**
     * 清理历史期间折旧
     *
     * @param orgId
     * @param depreUseId
     * @param predictPeriod
     * @param numberSet
     * @return 按财务卡片编码的计算结果
     */
    public Map<String, Map<String, Object>> clearPrePeriodDepe(Object orgId, Long depreUseId, DynamicObject predictPeriod, Set<String> numberSet) {

        // An empty number set returns an empty map without loading the book or writing a log.
        if (numberSet.size() == 0) {
            return new HashMap<String, Map<String, Object>>(1);
        }
        // 记录报错情况所使用的值
        String errMsg = ResManager.loadKDString("出现系统异常：", "DailyDepreImpl_2", "fi-fa-business");
        try {

            // 查询账簿所需必要数据
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});

            // Two card queries are possible. A predict period id below the current period id
            // selects cards whose business period is that period. Otherwise it selects cards
            // active in the current period, with business period at or before it and end period
            // after it.
            SqlBuilder sbSql = new SqlBuilder();
            Long predictPeriodId = predictPeriod.getLong("id");
            Long curPeriodId = bookObj.getDynamicObject("curperiod").getLong("id");
            if (predictPeriodId < curPeriodId) {
                sbSql.append("SELECT fid id, frealcardid realId FROM T_FA_CARD_FIN WHERE ").appendIn(" fnumber ", numberSet.toArray()).append(" and forg = ? ", orgId).append(" and fdepreuseid = ? ", depreUseId).append(" and fbizperiodid = ? ", predictPeriodId);
            } else {
                sbSql.append("SELECT fid id, frealcardid realId FROM T_FA_CARD_FIN WHERE ").appendIn(" fnumber ", numberSet.toArray()).append(" and forg = ? ", orgId).append(" and fdepreuseid = ? ", depreUseId).append(" and fendperiodid > ? ", curPeriodId).append(" and fbizperiodid <= ? ", curPeriodId);
            }
            Map<Long, Long> finId2RealIdMap = new HashMap<>(numberSet.size(), 1);
            // Maps each finance card id to its real card id.
            try (DataSet finDS = DB.queryDataSet("clearPrePeriodDepeQueryFin", faDBRoute, sbSql)) {
                for (Row row : finDS) {
                    finId2RealIdMap.put(row.getLong("id"), row.getLong("realId"));
                }
            }

            // 准备数据
            Set<Long> cardId = new HashSet<Long>(2000);
            Set<Long> realCardId = new HashSet<Long>(2000);

            DepreThreadResult depreThreadResult = new DepreThreadResult();

            // DepreBook is built for the predict period. depreForABatch passes the clear flag on
            // to depreFinCards.
            DepreBook bookBox = new DepreBook(bookObj, predictPeriod, null);
            bookBox.setClearPreDepre(true);

            // 日志
            String logParams = String.format("orgId:%s; depreUseId:%s; predictPeriod:%s; numberSet:%s", orgId, depreUseId, predictPeriod.toString(), JSON.toJSONString(numberSet));
            // The operation log id goes into disLogId, which the catch blocks below use to record
            // a failure.
            FaOperationLogInsertPo insertLogPo = new FaOperationLogInsertPo((Long) orgId, depreUseId, bookObj.getLong("id"), curPeriodId, finId2RealIdMap.size(), fromEntityName, logParams, FaOperationOpTypeEnum.CLEARPRE);
            disLogId = FaOperationLogUtils.insertOperationLog(insertLogPo);

            // All cards go into one batch.
            for (Iterator<Map.Entry<Long, Long>> ite = finId2RealIdMap.entrySet().iterator(); ite.hasNext(); ) {
                Map.Entry<Long, Long> finId2RealId = ite.next();
                cardId.add(finId2RealId.getKey());
                realCardId.add(finId2RealId.getValue());
            }

            // Runs on the calling thread with updateDB and card locks off, so no DepreThread or
            // sub-task log is involved; results arrive through depreThreadResult.
            AssetBookDepreData data = new AssetBookDepreData(bookBox, cardId, realCardId);

            //计提方法
            depreForABatch(this, data, depreThreadResult, false, false);

            List<Exception> exceptions = depreThreadResult.getExceptions();
            if (exceptions.size() > 0) {
                throw exceptions.get(0);
            }

            // 成功更新日志
            FaOperationLogUtils.updateOperationLog(disLogId, FaOperationStatusEnum.SUCCESS, null);

            // Keyed by card number and holding the values depreForABatch copied for each card in
            // clear mode or needing predict data.
            return depreThreadResult.getPredictResultMap();
        } catch (KDException e) {
            errMsg = errMsg + ThrowableHelper.toString(e);
            FaOperationLogUtils.updateOperationLog(disLogId, FaOperationStatusEnum.FAILED, errMsg);
            throw e;
        } catch (Exception e) {
            errMsg = errMsg + ThrowableHelper.toString(e);
            FaOperationLogUtils.updateOperationLog(disLogId, FaOperationStatusEnum.FAILED, errMsg);
            throw new KDException(e, new ErrorCode("1", errMsg));
        }
    }

    /**
     * 通过普通计算方法来判断该资产卡片是否需要折旧
     *
     * @param assetBookId
     * @param cardAllIds
     * @return 需要折旧的卡片编码set
     */
    public Set<String> isNeedDeprePeriodClose(Object assetBookId, Set<Long> cardAllIds) {
        // 记录报错情况所使用的值
        String errMsg = ResManager.loadKDString("出现系统异常：", "DailyDepreImpl_2", "fi-fa-business");
        // Checks cards in check batches of three worker loads, 3 × 1999 = 5997 ids. It stops after
        // the first check batch that finds any card needing depreciation and returns those card
        // numbers, or an empty set when none does.
        try {
            // 查询账簿所需必要数据
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
            Map<String, String> dimField = FaDepreUtil.getDimFieldMap();
            // 队列
            ArrayBlockingQueue<DepreThread> queue = new ArrayBlockingQueue<DepreThread>(3);
            // Collects need-depreciation numbers across all check batches.
            DepreThreadResult depreThreadResult = new DepreThreadResult();
            // 线程完成通知锁
            Object lock = new Object();

            ObjectPool<Object> objPool = new ObjectPool<>();
            // realCardIdSet is null for these batches, so workers log finance id counts and have
            // no split task.
            DepreBook bookBox = new DepreBook(bookObj);
            // 每个批次判断 3 个线程量的卡片，判断出来需要折旧就直接退出
            int checkBatchNum = 3 * oneThreadCardNum;
            // Rounded up: for example, 7000 ids give 7000/5997 = 1 remainder 1003, so 2 check
            // batches.
            int checkBatchSize = (cardAllIds.size() % checkBatchNum == 0 ? cardAllIds.size() / checkBatchNum : cardAllIds.size() / checkBatchNum + 1);

            // The array fixes an order for the set, so check batches can be cut by index.
            Object cardidAllArray[] = cardAllIds.toArray();

            // 日志最后需要保存到数据库
            FaDisDepreLogPo logPo = new FaDisDepreLogPo(bookObj.getLong("org.id"), bookObj.getLong("depreUse.id"), bookObj.getLong("curperiod.id"), (Long) assetBookId,
                    cardAllIds.size(), this.isManual, ContextUtil.getUserId(), fromEntityName, false);
            // Main log row for the whole check, with the full id count as its total.
            disLogId = FaDisDepreLogUtils.insertDisDepreLog(logPo, true);

            int disBatchNo = 1;
            for (int batchIdx = 0; batchIdx < checkBatchSize; batchIdx++) {
                Set<Long> cardIds = new HashSet<>(checkBatchNum);
                // 放入每个批次的卡片
                int maxIndex = (batchIdx + 1) * checkBatchNum;
                // Clamps the last check batch: for 7000 ids, batch 1 covers indexes 5997 to 6999.
                if (maxIndex > cardAllIds.size()) {
                    maxIndex = cardAllIds.size();
                }
                for (int arrayIndex = batchIdx * checkBatchNum; arrayIndex < maxIndex; arrayIndex++) {
                    cardIds.add((Long) cardidAllArray[arrayIndex]);
                }
                // Inside a check batch the ids are split per worker as in depreNumForBatch. For
                // example, 5997 ids give listsize 3, and a tail of 1003 ids gives 1.
                int i = 0;
                Set<Long> cardId = new HashSet<Long>();
                // 线程数（向上取整）
                int listsize = (cardIds.size() % oneThreadCardNum == 0 ? cardIds.size() / oneThreadCardNum : cardIds.size() / oneThreadCardNum + 1);
                // Held while submitting, so the last worker's notification waits for wait() below.
                synchronized (lock) {
                    for (Iterator<Long> ite = cardIds.iterator(); ite.hasNext(); ) {
                        if (i == oneThreadCardNum) {
                            AssetBookDepreData data = new AssetBookDepreData(bookBox, cardId, null);
                            data.setDisBatchNo(disBatchNo++);
                            // Card updates and card locks are off, and there is no split task.
                            DepreThread t = new DepreThread(data, depreThreadResult, queue, dimField, lock, listsize, this, objPool, null, false, false);
                            queue.put(t);
                            threadPool.executeIncludeRequestContext(t);
                            cardId = new HashSet<Long>();
                            i = 0;
                        } else {
                            cardId.add(ite.next());
                            i++;
                        }
                    }

                    if (!cardId.isEmpty()) {
                        AssetBookDepreData data = new AssetBookDepreData(bookBox, cardId, null);
                        data.setDisBatchNo(disBatchNo++);
                        DepreThread t = new DepreThread(data, depreThreadResult, queue, dimField, lock, listsize, this, objPool, null, false, false);

                        queue.put(t);
                        threadPool.executeIncludeRequestContext(t);
                    }
                    // 等待当前批次折旧完成
                    while (listsize > 0) {
                        lock.wait();
                        listsize = -1;
                        // Reset after each check batch, because workers compare finishThreadCount
                        // with this batch's listsize rather than a running total.
                        finishThreadCount.set(0);
                    }
                    // 当前批次有需要折旧的卡片时，不再判断后续批次
                    Set<String> needDepreFinNums = depreThreadResult.getNeedDepreFinNums();
                    // Ends at the first check batch with a hit, so later ids are never examined.
                    if (needDepreFinNums.size() > 0) {
                        break;
                    }
                }
                // 修改主任务的状态为成功
                FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.SUC, null, false, false);
            }

            // Worker errors are rethrown here, and the catch blocks then mark the main log FAI.
            List<Exception> exceptions = depreThreadResult.getExceptions();
            if (exceptions.size() > 0) {
                throw exceptions.get(0);
            }

            Set<String> needDepreFinNums = depreThreadResult.getNeedDepreFinNums();
            return needDepreFinNums;
        } catch (KDBizException e) {
            errMsg = errMsg + ThrowableHelper.toString(e);
            FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.FAI, errMsg, false, true);
            throw e;
        } catch (KDException e) {
            errMsg = errMsg + ThrowableHelper.toString(e);
            FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.FAI, errMsg, false, true);
            throw e;
        } catch (Exception e) {
            errMsg = errMsg + ThrowableHelper.toString(e);
            FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.FAI, errMsg, false, true);
            throw new KDException(e, new ErrorCode("1", errMsg));
        }
    }

    /**
     * 预测期间折旧计算
     *
     * @param orgId                     组织ID
     * @param depreUseId                折旧使用ID
     * @param predictPeriod             预测期间
     * @param needTemPredictData        是否需要临时的折旧预测数据
     * @param addFinishDepreDataToMax   把已经折旧结束的卡片，放到最后一个期间的计算结果中
     * @param numberSet                 需要计算的卡片编码
     * @return Map<String, Map<String, Map < String, Object>>> 父key：组织_折旧使用_期间 ，子key：财务卡片编码
     */
    public Map<String, Map<String, Map<String, Object>>> predictPeriodDepe(Object orgId,
                                                                           Long depreUseId,
                                                                           DynamicObject predictPeriod,
                                                                           boolean needTemPredictData,
                                                                           boolean addFinishDepreDataToMax,
                                                                           Set<String> numberSet) {

        // 记录报错情况所使用的值
        String errMsg = ResManager.loadKDString("出现系统异常：", "DailyDepreImpl_2", "fi-fa-business");
        // Forecasts card values period by period: each period's computed cards seed the next
        // period's DepreBook. Each period's result merges history data with computed values under
        // the key orgId_depreUseId_periodId; for example, org 1001, use 2 and period 3003 give
        // "1001_2_3003".
        try {
            // 所有期间折旧计算
            Map<String, Map<String, Map<String, Object>>> predictResultMap = new HashMap<String, Map<String, Map<String, Object>>>(10000);
            // 已折旧结束的卡片
            Map<String, Map<String, Object>> finishDepredPreReultMap = new HashMap<>(256);

            // 查询账簿所需必要数据
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});

            // Periods are processed in list order, and the last entry counts as the final period.
            DynamicObjectCollection periodList = DepreForecast.getPeriodList(bookObj, predictPeriod);

            // Cards computed for the previous period; empty for the first period.
            Map<Long, DynamicObject> predictPrefinCardMap = new HashMap<>();

            // needDeprePeriodIndex counts computed periods and offSet counts skipped ones, so
            // their sum equals periodIdx at the log check below.
            int needDeprePeriodIndex = 0;
            int offSet = 0;
            for (int periodIdx = 0; periodIdx < periodList.size(); periodIdx++) {
                DynamicObject prePeriod = periodList.get(periodIdx);
                StringBuilder keySb = new StringBuilder();
                keySb.append(orgId).append("_").append(depreUseId).append("_").append(prePeriod.getLong("id"));
                String orgId_depreUseId_prePeriodId = keySb.toString();

                boolean isFirstPeriod = periodIdx == 0;
                boolean isLastedPeriod = periodIdx == periodList.size() - 1;
                // 历史期间卡片的折旧数据
                Map<String, Map<String, Object>> hisDepreData = FaDepreUtil.depreHisCardHandle((Long) orgId, depreUseId, prePeriod.getLong("id"), numberSet);
                // 查询预测期间需折旧的财务卡片
                Set<Long> cardIds = FaDepreUtil.queryForDeprePredictFinId((Long) orgId, depreUseId, prePeriod.getLong("id"), numberSet);
                // A period with nothing to forecast still gets a map, either its history data or
                // an empty one, so later lookups by period key find an entry. The seed map is left
                // unchanged for the next period.
                if (cardIds.size() == 0) {
                    // 当期没有需要折旧的卡片
                    if (hisDepreData != null && hisDepreData.size() > 0) {
                        if (predictResultMap.get(orgId_depreUseId_prePeriodId) == null) {
                            predictResultMap.put(orgId_depreUseId_prePeriodId, hisDepreData);
                        }
                    } else {
                        predictResultMap.put(orgId_depreUseId_prePeriodId, new HashMap<String, Map<String, Object>>());
                    }
                    offSet++;
                    continue;
                }

                // 准备数据
                ArrayBlockingQueue<DepreThread> queue = new ArrayBlockingQueue<DepreThread>(3);
                int i = 0;
                Set<Long> cardId = new HashSet<>();
                // 线程数（向上取整）
                int listsize = (cardIds.size() % oneThreadCardNum == 0 ? cardIds.size() / oneThreadCardNum : cardIds.size() / oneThreadCardNum + 1);
                DepreThreadResult depreThreadResult = new DepreThreadResult();
                // 线程完成通知锁
                Object lock = new Object();
                ObjectPool<Object> objPool = new ObjectPool<>();
                // Starts from the cards computed for the previous period.
                DepreBook bookBox = new DepreBook(bookObj, prePeriod, predictPrefinCardMap);
                // When called from fa_card_fin, only the first computed period and the last listed
                // period write a main log. For example, with four periods and none skipped,
                // indexes 1 and 2 run with disLogId 0.
                if ("fa_card_fin".equals(fromEntityName) && needDeprePeriodIndex != 0 && (needDeprePeriodIndex + offSet) != (periodList.size() - 1)) {
                    disLogId = 0L;// 从财务卡片发起时，中间期间不生成日志
                } else {
                    FaDisDepreLogPo logPo = new FaDisDepreLogPo((Long) orgId, depreUseId, prePeriod.getLong("id"), bookObj.getLong("id"), cardIds.size(), this.isManual, ContextUtil.getUserId(), fromEntityName, false);
                    disLogId = FaDisDepreLogUtils.insertDisDepreLog(logPo, true);
                }
                needDeprePeriodIndex++;
                int disBatchNo = 1;
                synchronized (lock) {
                    for (Iterator<Long> ite = cardIds.iterator(); ite.hasNext(); ) {
                        if (i == oneThreadCardNum) {
                            AssetBookDepreData data = new AssetBookDepreData(bookBox, cardId, null);
                            // For periods other than the last, depreForABatch keeps cloned cards
                            // to seed the next period.
                            data.setLastedPeriod(isLastedPeriod);
                            data.setDisBatchNo(disBatchNo++);
                            DepreThread t = new DepreThread(data, depreThreadResult, queue, null, lock, listsize, this, objPool, null, false, false);
                            queue.put(t);
                            threadPool.executeIncludeRequestContext(t);
                            cardId = new HashSet<Long>();
                            i = 0;
                        } else {
                            cardId.add(ite.next());
                            i++;
                        }
                    }

                    if (!cardId.isEmpty()) {
                        AssetBookDepreData data = new AssetBookDepreData(bookBox, cardId, null);
                        data.setLastedPeriod(isLastedPeriod);
                        data.setDisBatchNo(disBatchNo++);
                        DepreThread t = new DepreThread(data, depreThreadResult, queue, null, lock, listsize, this, objPool, null, false, false);

                        queue.put(t);
                        threadPool.executeIncludeRequestContext(t);
                    }

                    while (listsize > 0) {
                        lock.wait();
                        listsize = -1;
                    }
                }

                // This period's DepreBook used the old seed map. After the round it is cleared and
                // replaced by the cards computed now, which stay empty for the last period.
                predictPrefinCardMap.clear();
                predictPrefinCardMap = depreThreadResult.getPredictPrefinCardMap();

                if (predictResultMap.get(orgId_depreUseId_prePeriodId) == null) {
                    predictResultMap.put(orgId_depreUseId_prePeriodId, new HashMap<String, Map<String, Object>>());
                }
                // 合并历史数据和本期预测结果
                Map<String, Map<String, Object>> predictResultInnerMap = predictResultMap.get(orgId_depreUseId_prePeriodId);
                // History goes in first and computed values second, so a computed entry replaces a
                // history entry with the same card number.
                if (hisDepreData != null && hisDepreData.size() != 0) {
                    predictResultInnerMap.putAll(hisDepreData);
                }
                if (depreThreadResult.getPredictResultMap().size() != 0) {
                    predictResultInnerMap.putAll(depreThreadResult.getPredictResultMap());
                }
                // 如果开启了获取已经折旧结束的卡片
                if (addFinishDepreDataToMax && !isFirstPeriod) {
                    // The previous period's map always exists, because every earlier iteration
                    // stored a map under its key.
                    DynamicObject previousPrePeriod = periodList.get(periodIdx - 1);
                    StringBuilder previousPeriodkeySb = new StringBuilder();
                    previousPeriodkeySb.append(orgId).append("_").append(depreUseId).append("_").append(previousPrePeriod.getLong("id"));

                    Map<String, Map<String, Object>> predictResultNextPeriodInnerMap = predictResultMap.get(previousPeriodkeySb.toString());
                    Map<String, Map<String, Object>> predictResultPrePeriodInnerMap = predictResultMap.get(orgId_depreUseId_prePeriodId);
                    Set<String> previousPeriodNumberSet = predictResultNextPeriodInnerMap.keySet();
                    Set<String> prePeriodNumberSet = predictResultPrePeriodInnerMap.keySet();

                    // Numbers present in the previous period but absent now count as finished. For
                    // example, previous {A, B, C} and current {A, C} leave {B}.
                    Set<String> finishDepreNumberSet = new HashSet<String>(previousPeriodNumberSet.size(), 1);

                    finishDepreNumberSet.addAll(previousPeriodNumberSet);
                    // 移除本期间还预测到的卡片，剩下的是上期间预测到、本期间没有预测到的已经折旧结束的卡片
                    finishDepreNumberSet.removeAll(prePeriodNumberSet);
                    // 跨年时需要清空本年累计折旧
                    int previousPrePeriodYear = previousPrePeriod.getInt("periodyear");

                    DynamicObject maxPrePeriod = periodList.get(periodList.size() - 1);
                    int maxPrePeriodYear = maxPrePeriod.getInt("periodyear");

                    // 放到已折旧结束的结果中
                    for (String number : finishDepreNumberSet) {
                        Map<String, Object> predictResult = predictResultNextPeriodInnerMap.get(number);
                        Map<String, Object> newPredictResult = new HashMap<String, Object>();
                        newPredictResult.putAll(predictResult);
                        // 当期折旧置零表示折旧结束
                        newPredictResult.put("monthdepre", BigDecimal.ZERO);
                        // An integer 0, unlike the BigDecimal zeros next to it.
                        newPredictResult.put("addidepreamount", 0);
                        // Year-to-date depreciation is cleared only when the last listed period
                        // falls in a different year from the previous period.
                        if (maxPrePeriodYear != previousPrePeriodYear) {
                            newPredictResult.put("addupyeardepre", BigDecimal.ZERO);
                        }
                        // Keyed by number, so a later period's copy of the same card replaces an
                        // earlier one.
                        finishDepredPreReultMap.put(number, newPredictResult);
                    }
                }

                // Reset per period, since workers compare the count with this period's listsize.
                this.finishThreadCount.set(0);

                List<Exception> exceptions = depreThreadResult.getExceptions();
                if (exceptions.size() > 0) {
                    throw exceptions.get(0);
                }

                FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.SUC, null, true, false);

            }
            // 把已折旧结束的卡片加入最后一个期间的结果
            if (addFinishDepreDataToMax && periodList.size() > 1) {
                // Finished cards are added only to the last period's map, and only when more than
                // one period was listed.
                DynamicObject preMaxPeriod = periodList.get(periodList.size() - 1);
                StringBuilder keySb = new StringBuilder();
                keySb.append(orgId).append("_").append(depreUseId).append("_").append(preMaxPeriod.getLong("id"));
                String orgId_depreUseId_preMaxPeriodId = keySb.toString();

                for (Map.Entry<String, Map<String, Map<String, Object>>> predictResult : predictResultMap.entrySet()) {
                    String key = predictResult.getKey();
                    if (key.equals(orgId_depreUseId_preMaxPeriodId)) {
                        Map<String, Map<String, Object>> value = predictResult.getValue();
                        value.putAll(finishDepredPreReultMap);
                    }
                }
            }

            // true returns the maps of every listed period. false returns a single entry under
            // predictPeriod's key, with an empty map when that period produced nothing.
            if (needTemPredictData) {
                return predictResultMap;
            } else {
                // 不需要临时数据，返回预测期间的预测数据即可
                Map<String, Map<String, Map<String, Object>>> lastPeriodpredictResultMap = new HashMap<String, Map<String, Map<String, Object>>>(1, 1);
                StringBuilder keySb = new StringBuilder();
                keySb.append(orgId).append("_").append(depreUseId).append("_").append(predictPeriod.getLong("id"));
                String orgId_depreUseId_prePeriodId = keySb.toString();
                Map<String, Map<String, Object>> preResult = predictResultMap.get(orgId_depreUseId_prePeriodId);
                if (preResult == null) {
                    lastPeriodpredictResultMap.put(orgId_depreUseId_prePeriodId, new HashMap<String, Map<String, Object>>());
                } else {
                    lastPeriodpredictResultMap.put(orgId_depreUseId_prePeriodId, preResult);
                }
                return lastPeriodpredictResultMap;
            }

        } catch (KDBizException e) {
            errMsg = errMsg + ThrowableHelper.toString(e);
            FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.FAI, errMsg, false, true);
            throw e;
        } catch (KDException e) {
            errMsg = errMsg + ThrowableHelper.toString(e);
            FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.FAI, errMsg, false, true);
            throw e;
        } catch (Exception e) {
            errMsg = errMsg + ThrowableHelper.toString(e);
            FaDisDepreLogUtils.updateDisDepreLog4BillHead(disLogId, DepreStatusEnum2.FAI, errMsg, false, true);
            throw new KDException(e, new ErrorCode("1", errMsg));
        }
    }

    /**
     * Builds an unsaved fa_depre_sum bill for the book's current period, copying org, book and
     * use; the caller saves it.
     */
    private DynamicObject insertHeadByBook(Object bookPK) {
        //获取账簿信息
        DynamicObject book = BusinessDataServiceHelper.loadSingle(bookPK, "fa_assetbook");
        //构建计提汇总
        DynamicObject depre = (DynamicObject) EntityMetadataCache.getDataEntityType("fa_depre_sum").createInstance();

        depre.set("org", book.getDynamicObject("org"));
        depre.set("assetbook", book);
        depre.set("depreuse", book.getDynamicObject("depreuse"));

        DynamicObject curPeriod = book.getDynamicObject("curperiod");
        depre.set("period", curPeriod);
        // 当前日期在当期内取当前日期，否则取当期截止日期

        Date begin = curPeriod.getDate("begindate");
        Date end = curPeriod.getDate("enddate");
        Date now = new java.util.Date();
        // bizdate is now when the current time falls inside the period; otherwise it is the period
        // end date, so a run before or after the period is dated at its end.
        if (now.compareTo(begin) >= 0 && now.compareTo(end) <= 0) {
            depre.set("bizdate", now);
        } else {
            depre.set("bizdate", end);
        }
        // 初始化计提汇总默认值
        setDefaultHead(depre);
        return depre;
    }

    /**
     * 设置主表默认字段值
     *
     * @param depre
     */
    private void setDefaultHead(DynamicObject depre) {
        // The bill number is the creation timestamp to the second.
        depre.set("billno", new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new java.util.Date()));
        depre.set("totaldepreamount", 0);
        // Created in status C, with creator and auditor both set to the current user and audit
        // date set to now.
        depre.set("billstatus", BillStatus.C.toString());
        depre.set("createtime", new java.util.Date());
        depre.set("auditdate", new java.util.Date());
        depre.set("creator", ContextUtil.getUserId());
        depre.set("auditor", ContextUtil.getUserId());
    }

    /**
     * 判断当前期间有没有卡片计提过
     *
     * @param bookOrgId
     * @param bookDepreuseId
     * @param bookCurperiodId
     * @return 是否存在折旧明细
     */
    private boolean checkIfHasCardDepred(Long bookOrgId, Long bookDepreuseId, Long bookCurperiodId) {
        // True when any split detail row exists for the org, use and period.
        QFilter qfOrg = new QFilter("org", "=", bookOrgId);
        QFilter qfDepreuse = new QFilter("depreuse", "=", bookDepreuseId);
        QFilter qfPeriod = new QFilter("period", "=", bookCurperiodId);
        if (QueryServiceHelper.exists("fa_depresplitdetail", new QFilter[]{qfOrg, qfDepreuse, qfPeriod})) {
            return true;
        }
        return false;
    }

    /**
     * 查询账簿当期需计提的财务卡片
     *
     * @param bookObj          账簿
     * @param noEnterWkRealSet 未录入当期工作量的工作量法实物卡片
     * @return key = finId ，val = realId
     */
    private Map<Long, Long> queryByBookIdAndParse(DynamicObject bookObj, Set<Long> noEnterWkRealSet) {
        // Selects the book's current-period cards due for depreciation and returns finance id →
        // real id. Workload-method real cards with no workload row for the period are added to
        // noEnterWkRealSet.
        long bookOrgId = bookObj.getLong("org_id");
        long bookDepreuseId = bookObj.getLong("depreuse_id");
        long bookCurperiodId = bookObj.getLong("curperiod_id");
        Long periodtypeId = bookObj.getLong("periodtype.id");
        // Previous period of the same period type. Cards whose business period is that period or 0
        // are candidates, alongside current-period cards flagged fisneeddepre.
        Long previousPeriodid = FaPeriodUtils.getPreviousPeriodId(bookCurperiodId, periodtypeId);
        // 工作量法折旧方法
        QFilter[] depreMethodFilters = new QFilter[]{new QFilter("type", "=", "5")};
        // Depreciation methods of type 5; their ids mark workload-method cards.
        Map<Object, DynamicObject> depremethodCacheMap = BusinessDataServiceHelper.loadFromCache("fa_depremethod", depreMethodFilters);
        Set<Long> depremethodId_isWorkLoadSet = new HashSet<>(1, 1);
        for (DynamicObject depremethod : depremethodCacheMap.values()) {
            String type = depremethod.getString("type");
            if (type.equals("5")) {
                depremethodId_isWorkLoadSet.add((Long) depremethod.getPkValue());
            }
        }
        Map<Long, Long> cardIds = new HashMap<>(3000);
        Set<Long> wkRealcardIdSet = new HashSet<>(100);
        // Selects cards in status C for the org and use whose end period lies after the current
        // one. Their business period must be the previous period or 0, or the current one with
        // fisneeddepre 1, and they must be uncleared or cleared in the current period.
        String sql = "SELECT fid id, frealcardid realId,foriginalval originalval,faccumdepre accumdepre,fdecval decval,fpreresidualval preresidualval,fbizperiodid bizperiodid,fdepremethodid depremethodId   FROM T_FA_CARD_FIN WHERE fbillstatus=? and forg = ? and fdepreuseid=? and fendperiodid > ? and (fbizperiodid in (?,0) or (fbizperiodid = ? and fisneeddepre='1')) and (fclearperiodid = 0 or fclearperiodid = ?)";
        try (DataSet ds = DB.queryDataSet(algo, DBRoute.of("fa"), sql,
                new Object[]{"C", bookOrgId, bookDepreuseId, bookCurperiodId,
                        previousPeriodid, bookCurperiodId, bookCurperiodId})) {
            for (Row row : ds) {
                Long bizperiodid = row.getLong("bizperiodid");
                // 上期或无业务期间的卡片，没有剩余可折旧额时跳过
                if (bizperiodid.longValue() == previousPeriodid.longValue() || bizperiodid.longValue() == 0L) {
                    BigDecimal originalval = row.getBigDecimal("originalval");
                    BigDecimal accumdepre = row.getBigDecimal("accumdepre");
                    BigDecimal decval = row.getBigDecimal("decval");
                    BigDecimal preresidualval = row.getBigDecimal("preresidualval");
                    // Remaining value = originalval − accumdepre − decval − preresidualval. For
                    // example, 10000 − 9500 − 0 − 500 = 0 skips the card, while 10000 − 9400 − 0 −
                    // 500 = 100 keeps it. Only an exact zero skips, and current-period cards are
                    // not tested.
                    BigDecimal leftValueToDepre = originalval.subtract(accumdepre).subtract(decval).subtract(preresidualval);
                    boolean noValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) == 0;
                    if (noValueToDepre) {
                        continue;
                    }
                }
                cardIds.put(row.getLong("id"), row.getLong("realId"));
                // Only cards that were kept are tested for the workload method.
                if (depremethodId_isWorkLoadSet.contains(row.getLong("depremethodId"))) {
                    wkRealcardIdSet.add(row.getLong("realId"));
                }
            }
        }
        // 找出已录入当期工作量的卡片
        Set<Long> existedWkRealcardIdSet = new HashSet<>(100);
        // Looks up which of those real cards already have a t_fa_workload row for this org, use
        // and period.
        if (wkRealcardIdSet.size() > 0) {
            SqlBuilder queryWkql = new SqlBuilder();
            queryWkql.append("SELECT frealcardid FROM t_fa_workload  ");
            queryWkql.append(" WHERE forgid = ? ", bookOrgId)
                    .append(" and fdepreuseid = ? ", bookDepreuseId)
                    .append(" and FPERIODID = ? ", bookCurperiodId)
                    .appendIn("and frealcardid ", wkRealcardIdSet.toArray());
            try (DataSet dsWk = DB.queryDataSet("queryByBookIdAndParse_selectwk", new DBRoute("fa"), queryWkql)) {
                for (Row rowWk : dsWk) {
                    existedWkRealcardIdSet.add(rowWk.getLong("frealcardid"));
                }
            }
        }
        // What remains are workload cards with no workload entered this period.
        wkRealcardIdSet.removeAll(existedWkRealcardIdSet);
        if (wkRealcardIdSet.size() > 0) {
            noEnterWkRealSet.addAll(wkRealcardIdSet);
        }
        // Cards on current-period depreciation adjustment bills are removed last, and
        // checkBizAffectDepre may throw during this step.
        removeDepreAdjustCards(cardIds, bookObj, bookOrgId, bookDepreuseId, bookCurperiodId);
        return cardIds;
    }

    /**
     * 按卡片编码查询账簿当期需计提的财务卡片
     *
     * @param bookObj   账簿
     * @param numberSet 财务卡片编码
     * @return key = finId ，val = realId
     */
    private Map<Long, Long> queryNumberByBookIdAndParse(DynamicObject bookObj, Set<String> numberSet) {
        long bookOrgId = bookObj.getLong("org_id");
        long bookDepreuseId = bookObj.getLong("depreuse_id");
        long bookCurperiodId = bookObj.getLong("curperiod_id");
        Long periodtypeId = bookObj.getLong("periodtype.id");
        // Same eligibility rules as queryByBookIdAndParse, restricted to the given card numbers
        // and without the workload scan.
        Long previousPeriodid = FaPeriodUtils.getPreviousPeriodId(bookCurperiodId, periodtypeId);
        Map<Long, Long> cardIds = new HashMap<>(200);
        SqlBuilder sbSql = new SqlBuilder();
        sbSql.append("SELECT fid id, frealcardid realId ,foriginalval originalval,faccumdepre accumdepre,fdecval decval,fpreresidualval preresidualval,fbizperiodid bizperiodid FROM T_FA_CARD_FIN WHERE ")
                .append("fbillstatus = ? ", "C")
                .append(" and forg = ? ", bookOrgId)
                .append(" and fdepreuseid = ? ", bookDepreuseId)
                .append(" and fendperiodid > ? ", bookCurperiodId)
                .append(" and (fbizperiodid in (?,0) ", previousPeriodid)
                .append(" or (fbizperiodid = ? ", bookCurperiodId)
                .append(" and fisneeddepre='1')) ")
                .append(" and (fclearperiodid = 0 or fclearperiodid = ?) ", bookCurperiodId)
                .appendIn(" and fnumber ", numberSet.toArray());
        try (DataSet finDS = DB.queryDataSet("queryNumberByBookIdAndParse", faDBRoute, sbSql)) {
            for (Row row : finDS) {
                Long bizperiodid = row.getLong("bizperiodid");
                // 上期或无业务期间的卡片，没有剩余可折旧额时跳过
                if (bizperiodid.longValue() == previousPeriodid.longValue() || bizperiodid.longValue() == 0L) {
                    BigDecimal originalval = row.getBigDecimal("originalval");
                    BigDecimal accumdepre = row.getBigDecimal("accumdepre");
                    BigDecimal decval = row.getBigDecimal("decval");
                    BigDecimal preresidualval = row.getBigDecimal("preresidualval");
                    BigDecimal leftValueToDepre = originalval.subtract(accumdepre).subtract(decval).subtract(preresidualval);
                    boolean noValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) == 0;
                    if (noValueToDepre) {
                        continue;
                    }
                }
                cardIds.put(row.getLong("id"), row.getLong("realId"));
            }
        }
        // Adjustment-bill cards are removed here as well.
        removeDepreAdjustCards(cardIds, bookObj, bookOrgId, bookDepreuseId, bookCurperiodId);
        return cardIds;
    }

    // 当期折旧调整单涉及的卡片不参与计提
    private void removeDepreAdjustCards(Map<Long, Long> cardIds, DynamicObject bookObj, long bookOrgId, long bookDepreuseId, long bookCurperiodId) {
        // Reads one row per adjustment-bill entry, holding its real card and the bill audit date.
        String selectFields = Fa.comma(Fa.dot("entryentity", "realcard"), "auditdate");
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", bookOrgId), new QFilter("depreuse", "=", bookDepreuseId),
                new QFilter("period", "=", bookCurperiodId)};
        DynamicObjectCollection depreAdjustBills = QueryServiceHelper.query("fa_depreadjustbill", selectFields, filters);
        Set<Object> realIdSet = depreAdjustBills.stream()
                .map(v -> v.get(Fa.dot("entryentity", "realcard"))).collect(Collectors.toSet());
        // Only the first row's audit date is used for the change check.
        if (!depreAdjustBills.isEmpty()) {
            checkBizAffectDepre(realIdSet, bookObj, depreAdjustBills.get(0).getDate("auditdate"));
        }
        // Finance cards of those real cards that are active in the current period, with business
        // period at or before it and end period after it, are removed from the map passed in.
        filters = new QFilter[]{new QFilter("org", "=", bookOrgId), new QFilter("depreuse", "=", bookDepreuseId),
                new QFilter("bizperiod", "<=", bookCurperiodId), new QFilter("endperiod", ">", bookCurperiodId),
                new QFilter("realcard", "in", realIdSet)};
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", filters);
        Set<Object> finIds = finCards.stream().map(v -> v.get("id")).collect(Collectors.toSet());
        for (Object finId : finIds) {
            cardIds.remove(finId);
        }
    }

    /**
     * 折旧调整单审核后存在影响折旧的变更时报错
     *
     * @param realIdSet            折旧调整单涉及的实物卡片
     * @param bookObj              账簿
     * @param depreAdjustAuditDate 折旧调整单审核日期
     */
    private void checkBizAffectDepre(Set<Object> realIdSet, DynamicObject bookObj, Date depreAdjustAuditDate) {
        Object bookId = bookObj.get("id");
        long orgId = bookObj.getLong("org_id");
        long depreuseId = bookObj.getLong("depreuse_id");
        DynamicObject curPeriod = bookObj.getDynamicObject("curperiod");
        // Searches fa_change_dept bills of the org dated within the current period and audited
        // after the adjustment bill. Matching entries must be for this use, change a field in
        // ChangeBillStrategy.getDepreFieldSet() and touch one of the adjusted real cards.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("changedate", ">=", curPeriod.getDate("begindate")),
                new QFilter("changedate", "<=", curPeriod.getDate("enddate")),
                new QFilter("auditdate", ">", depreAdjustAuditDate),
                new QFilter(Fa.dot("fieldentry", "depreuse1"), "=", depreuseId),
                new QFilter(Fa.dot("fieldentry", "field"), "in", ChangeBillStrategy.getDepreFieldSet()),
                new QFilter(Fa.dot("fieldentry", "realcard1"), "in", realIdSet)};
        boolean exists = QueryServiceHelper.exists("fa_change_dept", filters);
        // Writes FAIL progress to the cache before throwing, with card total 0 and time 0.
        if (exists) {
            String msg = ResManager.loadKDString("折旧调整单审核后存在影响折旧的变更，无法计提折旧", "DailyDepreImpl_6", "fi-fa-business");
            getAmounts(bookId.toString(), 0, DepreStatusEnum.FAIL, 0L, false, msg);
            throw new KDBizException(msg);
        }
    }

    /**
     * 写入折旧进度缓存，key 为 账簿id + CACHE_KEY
     * val: finishcard = 已折旧卡片数量
     * cardSize = 卡片数量
     * status = 折旧状态
     * times = 折旧耗时
     */
    private void getAmounts(String bookid, int size, DepreStatusEnum depreStatus, long times, boolean hasCardDepred, String errMsg) {
        // All values are stored as strings: finished count from depreFinCount, card total, status
        // value, elapsed time, the hasCardDepred flag and the error text.
        Map<String, String> map = new HashMap<>();
        map.put("finishcard", depreFinCount + "");
        map.put("cardSize", size + "");
        map.put("status", depreStatus.getValue());
        map.put("times", times + "");
        map.put("hasCardDepred", hasCardDepred + "");
        map.put("errMsg", errMsg);
        cache.put(bookid + CACHE_KEY, map);
    }

    /**
     * Runnable for one batch. As an inner class it reads the outer disLogId and logger when it
     * runs.
     */
    class DepreThread implements Runnable {
        private final ArrayBlockingQueue<DepreThread> queue;
        private final AssetBookDepreData data;
        private final DepreThreadResult depreResult;
        private final Map<String, String> dimField;
        private final Object lock;
        /**
         * Number of batches in the round; the worker that sees finishThreadCount reach this value
         * wakes the caller.
         */
        private final int threadCount;
        private final DailyDepreImpl dailyDepreImpl;
        private final ObjectPool<Object> objPool;
        /**
         * true only in depreNumForBatch rounds, which write card data and take card locks.
         */
        private final boolean updateDB;
        private final DepreSplitTask splitTask;
        private final boolean isAddCardLock;


        DepreThread(AssetBookDepreData data, DepreThreadResult depreResult, ArrayBlockingQueue<DepreThread> queue, Map<String, String> dimField, Object lock, int listsize,
                    DailyDepreImpl dailyDepreImpl, ObjectPool<Object> objPool, DepreSplitTask splitTask, boolean updateDB, boolean isAddCardLock) {
            this.queue = queue;
            this.data = data;
            this.depreResult = depreResult;
            this.lock = lock;
            this.objPool = objPool;
            this.dimField = dimField;
            this.threadCount = listsize;
            this.dailyDepreImpl = dailyDepreImpl;
            this.splitTask = splitTask;
            this.updateDB = updateDB;
            this.isAddCardLock = isAddCardLock;
        }

        @Override
        public void run() {
            try {
                // Each batch commits or rolls back in its own new transaction.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // 每个子线程保存日志
                        FaDisDepreLogEntryInsertPo logEntryInsertPo = new FaDisDepreLogEntryInsertPo(disLogId, data.getDisBatchNo());
                        // The sub-task row is marked as in progress before the work starts.
                        FaDisDepreLogUtils.insertDoingDisDepreLogEntry(logEntryInsertPo);

                        depreForABatch(dailyDepreImpl, data, dimField, objPool, depreResult, updateDB, this.isAddCardLock);
                        //折旧汇总
                        if (splitTask != null) {
                            // Only depreNumForBatch rounds pass a split task.
                            splitTask.execute(data.realCardIdSet);
                        }

                        // The logged card count uses real card ids when present, otherwise finance
                        // ids, since the check and forecast paths pass no real ids.
                        Integer allCount = 0;
                        if (data.realCardIdSet != null) {
                            allCount = data.realCardIdSet.size();
                        } else if (data.finCardIdSet != null) {
                            allCount = data.finCardIdSet.size();
                        }

                        FaDisDepreLogEntryUpdatePo logEntryUpdatePo = new FaDisDepreLogEntryUpdatePo(disLogId, data.getDisBatchNo(), DepreStatusEnum2.SUC, allCount);
                        FaDisDepreLogUtils.updateDisDepreLog4SubTask(logEntryUpdatePo, false);
                        tx.commit();
                    } catch (Throwable ex) {
                        tx.markRollback();
                        throw ex;
                    }
                } catch (Exception e) {
                    // Exceptions are recorded rather than thrown, so the caller can rethrow the
                    // first one after the round; the sub-task row is marked FAI with the error
                    // text.
                    logger.error("FaDepreError:" + ThrowableHelper.toString(e));
                    // 添加异常
                    depreResult.addException(e);
                    // 记录异常到任务日志
                    String detailResult = "FaDepreError:" + ThrowableHelper.toString(e);

                    Integer allCount = 0;
                    if (data.realCardIdSet != null) {
                        allCount = data.realCardIdSet.size();
                    } else if (data.finCardIdSet != null) {
                        allCount = data.finCardIdSet.size();
                    }

                    FaDisDepreLogEntryUpdatePo logEntryUpdatePo = new FaDisDepreLogEntryUpdatePo(disLogId, data.getDisBatchNo(), DepreStatusEnum2.FAI, allCount);
                    logEntryUpdatePo.setErrorLog(detailResult);
                    FaDisDepreLogUtils.updateDisDepreLog4SubTask(logEntryUpdatePo, true);
                    return;
                }
            } finally {
                // Counted in finally, so failed batches also count toward the total and the caller
                // is still woken.
                dailyDepreImpl.threadCountAdd();
                // Frees this batch's queue slot, letting a producer blocked in put continue.
                if (!queue.remove(this)) {
                    depreResult.addException(new KDBizException("DailyDepreImpl remove queue error." + RequestContext.get().getTraceId() + ",Thread:" + Thread.currentThread().getId()));
                }
                // Only a worker whose increment brings the count to threadCount notifies. It has
                // to take the lock, which the caller gives up only inside wait().
                if (threadCount == dailyDepreImpl.finishThreadCount.get()) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        }

    }

    /**
     * Shared by the workers of one round; each setter locks the collection it adds to.
     */
    static class DepreThreadResult {

        private final List<Exception> exceptions = new ArrayList<>();
        private final Set<String> needDepreFinNums = new HashSet<>();
        Map<Long, DynamicObject> predictPrefinCardMap = new HashMap<>();
        Map<String, Map<String, Object>> predictResultMap = new HashMap<String, Map<String, Object>>(1000);

        public List<Exception> getExceptions() {
            return exceptions;
        }

        public void addException(Exception exception) {
            this.exceptions.add(exception);
        }

        public Set<String> getNeedDepreFinNums() {
            return needDepreFinNums;
        }

        /**
         * Adds rather than replaces, since every worker contributes its own numbers.
         */
        public void setNeedDepreFinNums(Set<String> needDepreFinNums) {
            synchronized (this.needDepreFinNums) {
                this.needDepreFinNums.addAll(needDepreFinNums);
            }
        }

        public Map<Long, DynamicObject> getPredictPrefinCardMap() {
            return predictPrefinCardMap;
        }

        /**
         * Merges a worker's cloned cards, keyed by finance card id.
         */
        public void putPredictPrefinCardMap(Map<Long, DynamicObject> predictPrefinCardMap) {
            synchronized (this.predictPrefinCardMap) {
                this.predictPrefinCardMap.putAll(predictPrefinCardMap);
            }
        }

        public Map<String, Map<String, Object>> getPredictResultMap() {
            return predictResultMap;
        }

        public void setPredictResultMap(Map<String, Map<String, Object>> predictResultMap) {
            synchronized (this.predictResultMap) {
                this.predictResultMap.putAll(predictResultMap);
            }
        }
    }

    /**
     * Delegates to the five-argument overload.
     */
    private void depreForABatch(DailyDepreImpl dailyDepreImpl, AssetBookDepreData data, Map<String, String> dimField, ObjectPool<Object> objPool, DepreThreadResult depreResult, boolean updateDB, boolean isAddCardLock) {
        depreForABatch(dailyDepreImpl, data, depreResult, updateDB, isAddCardLock);
    }

    /**
     * Per-batch input: the shared DepreBook, finance ids, real ids (null on the check and forecast
     * paths), the last-period flag and the batch number.
     */
    static class AssetBookDepreData {
        DepreBook bookBox;
        Set<Long> finCardIdSet;
        Set<Long> realCardIdSet;
        /**
         * Defaults to true, so only the forecast path, which sets it, collects seed cards.
         */
        boolean isLastedPeriod = true;
        int disBatchNo;

        public AssetBookDepreData(DepreBook bookBox, Set<Long> cardid, Set<Long> realCardIdSet) {
            this.bookBox = bookBox;
            this.finCardIdSet = cardid;
            this.realCardIdSet = realCardIdSet;
        }

        public boolean isLastedPeriod() {
            return isLastedPeriod;
        }

        public void setLastedPeriod(boolean isLasted) {
            this.isLastedPeriod = isLasted;
        }

        @Override
        public String toString() {
            return String.format("%s[%s]", this.bookBox.getBook().get("id"), this.finCardIdSet.toString());
        }

        public int getDisBatchNo() {
            return disBatchNo;
        }

        public void setDisBatchNo(int disBatchNo) {
            this.disBatchNo = disBatchNo;
        }
    }

    /**
     * Depreciates the batch's finance cards through DepreBook.depreFinCards. With updateDB off it
     * gathers need-depreciation numbers and per-card values into the shared result, and for
     * non-last periods it keeps deep clones of the cards to seed the next period.
     */
    private void depreForABatch(DailyDepreImpl dailyDepreImpl, AssetBookDepreData data, DepreThreadResult depreResult, boolean updateDB, boolean isAddCardLock) {
        List<DepreCard> cardBoxDepred = data.bookBox.depreFinCards(data.finCardIdSet, updateDB, isAddCardLock, data.bookBox.isClearPreDepre());

        // An empty result leaves nothing to count or record.
        if (cardBoxDepred == null || cardBoxDepred.isEmpty()) {
            return;
        }
        // Adds to depreFinCount, which getAmounts writes to the progress cache.
        dailyDepreImpl.finCardCountAdd(cardBoxDepred.size());
        if (!updateDB) {
            // 收集需要折旧的卡片编码
            Set<String> needDepreFinNums = cardBoxDepred.stream().filter(v -> v.isNeedDepre()).map(v -> v.getCardNumber()).collect(Collectors.toSet());
            // Numbers of cards that need depreciation; isNeedDeprePeriodClose returns these.
            depreResult.setNeedDepreFinNums(needDepreFinNums);
            Map<String, Map<String, Object>> resultList = new HashMap<String, Map<String, Object>>(1000);
            for (DepreCard depreCard : cardBoxDepred) {
                // Copies thirteen card values keyed by card number, only for cards in clear mode
                // or needing predict data.
                if (depreCard.isClearPreDepre() || depreCard.isNeedPredictData()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("number", depreCard.getFinCard().getString("number"));
                    map.put("originalval", depreCard.getFinCard().get("originalval"));
                    map.put("monthdepre", depreCard.getFinCard().get("monthdepre"));
                    map.put("accumdepre", depreCard.getFinCard().get("accumdepre"));
                    map.put("networth", depreCard.getFinCard().get("networth"));
                    map.put("decval", depreCard.getFinCard().get("decval"));
                    map.put("netamount", depreCard.getFinCard().get("netamount"));
                    map.put("addupyeardepre", depreCard.getFinCard().get("addupyeardepre"));
                    map.put("preusingamount", depreCard.getFinCard().get("preusingamount"));
                    map.put("depredamount", depreCard.getFinCard().get("depredamount"));
                    map.put("preresidualval", depreCard.getFinCard().get("preresidualval"));
                    map.put("addidepreamount", depreCard.getFinCard().get("addidepreamount"));
                    map.put("curmonthdepre", depreCard.getFinCard().get("curmonthdepre"));
                    resultList.put(depreCard.getCardNumber(), map);
                }
            }
            depreResult.setPredictResultMap(resultList);
        }
        // 如果不是最后一期，把当前结果存起来，作为下个期间的计算基础
        if (!data.isLastedPeriod()) {
            Map<Long, DynamicObject> predictPrefinCardMap = new HashMap<>(cardBoxDepred.size());
            for (DepreCard depreCard : cardBoxDepred) {
                // 当前折旧信息提供给预测下个期间使用
                DynamicObject finCard = (DynamicObject) (new CloneUtils(true, true).clone(depreCard.getFinCard()));
                // The id is copied explicitly so the clone carries the same id as its source and
                // matches its map key.
                finCard.set("id", depreCard.getFinCard().get("id"));
                predictPrefinCardMap.put((Long) depreCard.getFinCard().get("id"), finCard);
            }
            // 存起来
            depreResult.putPredictPrefinCardMap(predictPrefinCardMap);
        }
    }

    /**
     * Called from worker threads; the increment is atomic.
     */
    public void threadCountAdd() {
        this.finishThreadCount.getAndIncrement();
    }

    /**
     * Synchronized because several workers add to the count concurrently.
     */
    public synchronized void finCardCountAdd(int count) {
        this.depreFinCount += count;
    }
}
