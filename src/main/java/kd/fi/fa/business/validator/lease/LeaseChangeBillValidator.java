/*
 * Validates lease contract change bills at save, submit, audit, push and unaudit time; each public
 * validate4* method returns a list of localized error messages, and an empty list means the bill
 * passes. Submit reruns the save checks and returns early if any fail. After that it reloads the
 * original and changed contracts from cache and runs a series of private checks that mostly keep
 * adding messages rather than stopping. Many checks depend on which contract fields the bill
 * changes, as reported by LeaseChangeUtil.getChangeFields, and on whether those fields fall in
 * EFFECTIVE_FIN_ITEMS. The class keeps no mutable state. All data is read through
 * BusinessDataServiceHelper, QueryServiceHelper and BFTrackerServiceHelper.
 */
package kd.fi.fa.business.validator.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.PayFrequency;
import kd.fi.fa.business.lease.LeaseFutureBizChecker;
import kd.fi.fa.business.lease.model.PayRuleCompareResult;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 合同变更单校验器
 */
public class LeaseChangeBillValidator {

    /**
     * Used only to record the lease liability values before and after the change while submit
     * checks run.
     */
    private static final Log logger = LogFactory.getLog(LeaseChangeBillValidator.class);

    /**
     * Contract fields whose change counts as a financial change. isEffectiveFinInfo intersects the
     * bill's change fields with this set to decide whether the voucher and pay plan checks run.
     */
    private static final Set<String> EFFECTIVE_FIN_ITEMS = new HashSet<String>() {
        {
            add("payruleentryentity");
            add("leaseenddate");
            add("discountrate");
            add("leaser");
        }
    };

    /**
     * Collects every save error instead of stopping at the first one. Submit relies on this list
     * being empty before it touches the original contract, because later checks dereference it
     * without a null test.
     */
    public static List<String> validate4Save(DynamicObject bill) {

        List<String> errorInfo = new ArrayList<>(2);

        // 校验单据编号不能为空
        String billNo = bill.getString("billno");
        if (StringUtils.isBlank(billNo)) {
            errorInfo.add(ResManager.loadKDString("“单据编号”不能为空。", "LeaseChangeBillValidator_0", "fi-fa-business"));
        }

        // 校验原合同不能为空
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        // A missing original contract skips the status check below, since there is nothing to read
        // it from.
        if (leaseContract == null) {
            errorInfo.add(ResManager.loadKDString("“原合同”不能为空。", "LeaseChangeBillValidator_1", "fi-fa-business"));
        } else {
            String bizStatus = leaseContract.getString("bizstatus");
            // 第一次保存时，原合同业务状态必须是正常
            boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
            // The "normal" status rule applies only while the bill has not yet been loaded from
            // the database. Re-saving an already stored bill is therefore not blocked when the
            // contract status has changed since.
            if (!fromDatabase && !LeaseContractBizStatus.A.name().equals(bizStatus)) {
                errorInfo.add(ResManager.loadKDString("“原合同”业务状态不是“正常”，不允许变更。", "LeaseChangeBillValidator_36",
                        "fi-fa-business"));
            }

        }

        // 校验变更项目至少有一行
        DynamicObjectCollection changeItems = bill.getDynamicObjectCollection("changeitems");
        // At least one change item row is required; an empty collection adds the error but does
        // not stop the other save checks.
        if (changeItems.isEmpty()) {
            errorInfo.add(ResManager.loadKDString("“变更项目”不能为空。", "LeaseChangeBillValidator_2", "fi-fa-business"));
        }

        return errorInfo;
    }

    /**
     * 提交校验
     */
    public static List<String> validate4Submit(DynamicObject bill, DynamicObject aftContract,
        DynamicObject oriLeaseContract) {

        // Save errors short-circuit submit because every later check assumes the original contract
        // and change items are present.
        List<String> errorInfo = validate4Save(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // When the caller supplies no changed contract, the backup contract referenced by the bill
        // is taken by primary key and reloaded from cache. This gives the checks the full stored
        // contract rather than the partial reference held on the bill.
        if (aftContract == null) {
            aftContract = bill.getDynamicObject("changebakcontract");
            // 从缓存重新加载变更后合同
            aftContract = reloadContractFromCache(aftContract.getPkValue());
        }

        // 1.额外校验核算组织的租赁初始化是否创建
        errorInfo.addAll(checkLeaseInitEnable(bill));

        // 2.校验生效日期、变更项目、是否有当前生效日期及之后的租赁变更，以及合同已下推卡片且卡片已审核
        errorInfo.addAll(checkLeaseContactAllowsChange(bill));

        // 3.校验当前合同信息不能与变更后的合同信息相同
        errorInfo.addAll(checkContractChangeInfo(bill, aftContract, oriLeaseContract));

        // 4.校验未计息和计息后的数据变更
        errorInfo.addAll(checkForFinChanged(bill));

        // 5.摊销期间若为空则禁止变更
        errorInfo.addAll(checkAmortizationPeriodIsNull(bill));

        // 6.变更生效日后，按照付款计划日期进行摊销，不能存在大于变更生效日期的摊销
        errorInfo.addAll(checkAmortizeDateAftEffectiveDate(bill));

        return errorInfo;
    }

    /**
     * 审核校验
     */
    public static List<String> validate4Audit(DynamicObject bill) {

        // Audit runs only the lease-init check and the financial-change checks. Their messages
        // accumulate, so a missing lease init does not hide voucher or pay plan errors.
        List<String> errorInfo = checkLeaseInitEnable(bill);

        errorInfo.addAll(checkForFinChanged(bill));

        return errorInfo;
    }

    /**
     * 下推校验
     */
    public static List<String> validate4Push(DynamicObject bill) {

        // Push checks stop early only for the blocking states (no main book, main book not
        // enabled, lost card link, future-period card, no next period). Other problems are added
        // and checking continues.
        List<String> errorInfo = new ArrayList<>(8);
        String leaseChangeBillNo = bill.getString("billno");
        String billStatus = bill.getString("billstatus");

        // Only bills in status C go through the push checks; any other status returns the
        // still-empty list from here.
        if (!"C".equals(billStatus)) {
            // 1.A:校验合同变更单是否审核
            return errorInfo;
        }

        // 2.B:校验合同变更单是否下游单据
        long changeBillId = bill.getLong("id");
        // A change bill that already has a downstream bill cannot be pushed again.
        boolean push = BFTrackerServiceHelper.isPush("fa_lease_change_bill", changeBillId);
        if (push) {
            errorInfo.add(
                String.format(ResManager.loadKDString("合同变更单编号：%s 存在关联单据，不能重复下推。", "LeaseChangeBillValidator_25",
                    "fi-fa-business"), leaseChangeBillNo));
        }

        // 3.C:校验合同类型是否豁免合同
        boolean isExempt = bill.getDynamicObject("leasecontract").getBoolean("isexempt");
        if (isExempt) {
            errorInfo.add(String.format(
                ResManager.loadKDString("合同变更单编号：%s 为豁免合同不需要下推", "LeaseChangeBillValidator_29", "fi-fa-business"),
                leaseChangeBillNo));
        }

        // 4.D:校验该合同是否已经存在未下推的生效的租赁变更
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));
        Date effectiveDate = bill.getDate("effectivedate");
        Date auditDate = bill.getDate("auditdate");
        // Looks for change bills of the same contract whose audit date is strictly earlier than
        // this bill's. Only such earlier bills can block the push.
        QFilter[] qFilters = new QFilter[] {new QFilter("leasecontract", QCP.equals, leaseContractId),
                new QFilter("auditdate", QCP.less_than, auditDate)};
        Map<Object, DynamicObject> leaseChangeBillMaps =
            BusinessDataServiceHelper.loadFromCache("fa_lease_change_bill", qFilters);
        // The loop scans the earlier bills until it finds one that still needs pushing. The break
        // at the top of each pass stops the scan right after the first such bill is found.
        if (!leaseChangeBillMaps.isEmpty()) {
            boolean isNeedPush = false;
            for (Map.Entry<Object, DynamicObject> leaseChangeBillMap : leaseChangeBillMaps.entrySet()) {
                DynamicObject leaseChangeBill = leaseChangeBillMap.getValue();
                if (isNeedPush) {
                    break;
                }
                // An earlier bill blocks the push only when three things hold: it has no
                // downstream bill, checkChangePayRuleAndEndDate says its change matters, and its
                // lease change items map to card change items that have change types.
                boolean isNotPushed = !BFTrackerServiceHelper.isPush("fa_lease_change_bill", leaseChangeBill.getLong("id"));
                if (isNotPushed) {
                    isNeedPush = checkChangePayRuleAndEndDate(leaseChangeBill);
                    if (isNeedPush) {
                        isNeedPush = checkLeaseChangeMapAssetChange(leaseChangeBill);
                    }
                }
            }
            if (isNeedPush) {
                errorInfo.add(String.format(
                    ResManager.loadKDString("合同变更单编号：%s 对应的合同存在历史变更生效的租赁变更单未下推。", "LeaseChangeBillValidator_23",
                        "fi-fa-business"), leaseChangeBillNo));
            }
        }

        // 获取核算组织的主账簿
        DynamicObject aftContract = bill.getDynamicObject("aftcontract");
        // The org comes from the changed contract carried on the bill. Its main book supplies the
        // current period used for the future-period and next-period checks below.
        Long orgId = aftContract.getLong(Fa.id("org"));
        DynamicObject mainBookByOrg = FaUtils.getMainBookByOrg(orgId);
        if (mainBookByOrg == null) {
            errorInfo.add(
                ResManager.loadKDString("请先创建核算组织对应的主账簿。", "LeaseChangeBillValidator_15", "fi-fa-business"));
            return errorInfo;
        }

        // 主账簿未启用
        if ("B".equals(mainBookByOrg.get("status"))) {
            // Main book status B is treated as not enabled, which ends the push checks.
            errorInfo.add(ResManager.loadKDString("核算组织对应的主账簿未启用。", "LeaseChangeBillValidator_32", "fi-fa-business"));
            return errorInfo;
        }

        // E:财务卡片在未来期间入账时不能下推
        Long periodId = mainBookByOrg.getLong("curperiod");
        // The future-period check runs only when the main book has a current period id greater
        // than zero.
        if (periodId > 0) {
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate",
                new QFilter("id", QCP.equals, periodId).toArray());
            long leaseContractMasterId = aftContract.getLong("masterid");
            // Reads the bills linked downstream of the contract's master id and keeps their bill
            // ids as candidate real card ids. An empty result means the contract-to-card link
            // cannot be found, and the push is refused.
            List<BFRow> billLinkDown = BFTrackerServiceHelper.loadBillLinkDown("fa_lease_contract", new Long[] {leaseContractMasterId}, true);
            Set<Long> masterIds = billLinkDown.stream().map(v -> v.getId().getBillId()).collect(Collectors.toSet());
            if (masterIds.isEmpty()) {
                // 业务数据不完整，很可能存在 botp 关系丢失
                errorInfo.add(ResManager.loadKDString("合同对应的卡片botp关系丢失，请联系开发处理。", "LeaseChangeBillValidator_39", "fi-fa-business"));
                return errorInfo;
            }
            Long masterId;
            // With several downstream bills, the real card is the one whose source bill id equals
            // the contract master id. With exactly one, that id is used directly.
            if (masterIds.size() > 1) {
                // 下推有多个实物卡片时，按来源单据确定
                DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_real", "masterid",
                    new QFilter[] {new QFilter("id", QCP.in, masterIds),
                        new QFilter("srcbillid", QCP.equals, leaseContractMasterId)});
                masterId = realCard.getLong("masterid");
            } else {
                masterId = masterIds.iterator().next();
            }
            Date endDate = period.getDate("enddate");
            // A financial card of that real card booked after the current period's end date marks
            // it as booked in a future period, which blocks the push.
            QFilter[] qFinFilter = new QFilter[] {new QFilter("finaccountdate", ">", endDate),
                new QFilter("realcard", "=", masterId)};
            boolean exists = QueryServiceHelper.exists("fa_card_fin", qFinFilter);
            if (exists) {
                errorInfo.add(String.format(ResManager.loadKDString("合同变更单编号：%s 对应的财务卡片是未来期间入账卡片，不能下推。", "LeaseChangeBillValidator_24",
                    "fi-fa-business"), leaseChangeBillNo));
                return errorInfo;
            }
        }

        // 获取下一期间
        DynamicObject mainBookNext = FaBizUtils.queryNeighborPeriod(periodId, 1);
        if (mainBookNext == null) {
            errorInfo.add(ResManager.loadKDString("未找到主账簿的下一期间，请先维护期间数据。", "LeaseChangeBillValidator_30", "fi-fa-business"));
            return errorInfo;
        }
        Date mainBookEndDateNext = mainBookNext.getDate("enddate");
        // The comparison is strict. If the next period ends on day D, an effective date of D
        // passes and D plus one day fails.
        if (mainBookEndDateNext.before(effectiveDate)) {
            errorInfo.add(
                String.format(ResManager.loadKDString("合同变更单编号：%s 变更生效日超过主账簿的下期结束日，不能下推。", "LeaseChangeBillValidator_24",
                    "fi-fa-business"), leaseChangeBillNo));
        }
        return errorInfo;
    }

    /**
     * Returns whether an earlier change bill still needs pushing. The answer is true unless the
     * changed fields are exactly pay rule, exactly lease end date, or exactly those two. For
     * example, a bill that changes only the pay rule while leaseassets stays at 1000 returns
     * false. A bill that changes one other field, or two fields in any other pair, returns true.
     */
    private static Boolean checkChangePayRuleAndEndDate(DynamicObject bill) {
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);
        if (changeFields.size() == 1) {
            String changeField = changeFields.stream().findFirst().get();
            if ("payruleentryentity".equals(changeField)) {
                return checkAssetsValueChange(bill);
            } else if ("leaseenddate".equals(changeField)) {
                return checkDepMonthsValue(bill);
            }
        } else if (changeFields.size() == 2) {
            if (changeFields.contains("payruleentryentity") && changeFields.contains("leaseenddate")) {
                return checkAssetsValueChange(bill) || checkDepMonthsValue(bill);
            }
        }
        return true;
    }

    /**
     * 租赁资产价值是否发生变化
     */
    private static Boolean checkAssetsValueChange(DynamicObject bill) {
        // A null lease asset value counts as zero. compareTo ignores scale, so 1000 and 1000.00
        // count as unchanged.
        DynamicObject befContract = bill.getDynamicObject("befcontract");
        DynamicObject aftContract = bill.getDynamicObject("aftcontract");
        BigDecimal befLeaseAssets =
            befContract.getBigDecimal("leaseassets") == null ? BigDecimal.ZERO : befContract.getBigDecimal("leaseassets");
        BigDecimal aftLeaseAssets =
            aftContract.getBigDecimal("leaseassets") == null ? BigDecimal.ZERO : aftContract.getBigDecimal("leaseassets");
        return befLeaseAssets.compareTo(aftLeaseAssets) != 0;
    }

    /**
     * 折旧月份是否发生变化
     */
    private static Boolean checkDepMonthsValue(DynamicObject bill) {
        DynamicObject befContract = bill.getDynamicObject("befcontract");
        DynamicObject aftContract = bill.getDynamicObject("aftcontract");
        // Compares the depreciation months of the before and after contracts stored on the bill;
        // any difference means the end date change affects the card.
        int befDepReMonths = befContract.getInt("depremonths");
        int aftDepReMonths = aftContract.getInt("depremonths");
        return befDepReMonths != aftDepReMonths;
    }

    /**
     * 租赁变更项目映射的卡片变更项目是否存在对应的变更类型
     */
    private static boolean checkLeaseChangeMapAssetChange(DynamicObject bill) {
        // Returns true only when the bill's lease change items map to card change items and a
        // change type exists for the mapped items. With no mapping rows it returns false.
        DynamicObjectCollection leaseChangeItemCollection = bill.getDynamicObjectCollection("changeitems");
        // Each change item row holds a base data reference under fbasedataid. Its id is the lease
        // change item key looked up in the change map.
        Set<Long> leaseChangeItemSet = leaseChangeItemCollection.stream().map(v -> {
            DynamicObject fbasedataid = v.getDynamicObject("fbasedataid");
            return fbasedataid.getLong("id");
        }).collect(Collectors.toSet());
        // 1.获取租赁变更项目在变更映射中对应的卡片变更项目
        DynamicObjectCollection changeMapping = QueryServiceHelper.query("fa_change_map", "cardchgitem",
            new QFilter[] {new QFilter("leasechgitem", QCP.in, leaseChangeItemSet)});
        // 2.判断映射的卡片变更项目是否既有折旧项目，又有非折旧项目
        if (!changeMapping.isEmpty()) {
            // The mapped card change items are loaded with id, number and topic so that
            // ChangeItemSelectValidator can split them into depreciation and non-depreciation
            // items.
            Set<Long> cardChgItems = changeMapping.stream().map(v -> v.getLong("cardchgitem")).collect(Collectors.toSet());
            // 3.区分折旧项目及非折旧项目
            DynamicObjectCollection changeItemCollection = QueryServiceHelper.query("fa_change_item",
                Fa.comma("id", "number", "topic"), new QFilter[] {new QFilter("id", QCP.in, cardChgItems)});
            Set<Long> isDepSet = new HashSet<>(4);
            Set<Long> isNotDepSet = new HashSet<>(4);
            for (DynamicObject changeItem : changeItemCollection) {
                boolean isDep = ChangeItemSelectValidator.isDepreChangeItem(changeItem);
                if (isDep) {
                    isDepSet.add(changeItem.getLong("id"));
                } else {
                    isNotDepSet.add(changeItem.getLong("id"));
                }
            }
            // Both flags start true. Each non-empty set is queried; the flag of an empty set stays
            // true.
            boolean isDepExists = true;
            boolean isNotDepExists = true;
            // 4.判断是否存在包含这些项目的变更类型
            if (!isDepSet.isEmpty()) {
               isDepExists = QueryServiceHelper.exists("fa_change_type",
                    new QFilter[] {new QFilter(Fa.dot("changetypeentry", "changeitem"), QCP.in, isDepSet)});
            }
            if (!isNotDepSet.isEmpty()) {
                isNotDepExists = QueryServiceHelper.exists("fa_change_type",
                    new QFilter[] {new QFilter(Fa.dot("changetypeentry", "changeitem"), QCP.in, isNotDepSet)});
            }
            return isDepExists && isNotDepExists;
        }
        return false;
    }

    /**
     * 反审核校验
     */
    public static List<String> validate4UnAudit(DynamicObject bill) {

        // Unaudit collects every failing condition instead of stopping at the first, so the user
        // sees all reasons together.
        List<String> errorInfo = new ArrayList<>(4);

        // 1.A:租赁合同的业务状态不是正常状态时，不允许反审核
        if (!checkContractBizStatus(bill)) {
            errorInfo
                .add(ResManager.loadKDString("合同业务状态不是“正常”，不允许反审核。", "LeaseChangeBillValidator_31", "fi-fa-business"));
        }

        // 2.B:租赁变更单存在下游单据 不允许反审核
        if (checkLeaseChangeBillIsPush(bill)) {
            errorInfo.add(ResManager.loadKDString("存在下游单据，不允许反审核。", "LeaseChangeBillValidator_3", "fi-fa-business"));
        }

        // 3.C:存在生效财务信息的场合,摊销日及之后不能存在已生成凭证的摊销与计息
        if (isEffectiveFinInfo(bill)) {
            if (checkRentSettleHasVoucherAfterAmortizationDate(bill)) {
                errorInfo.add(ResManager.loadKDString("变更生效日后摊销与计息已经生成凭证，不允许反审核。", "LeaseChangeBillValidator_4", "fi-fa-business"));
            }

            // D:生效日后（包括当日）的付款计划不能存在下游单据或实际付款金额
            errorInfo.addAll(checkPayPlanIsPushOrPaid(bill));
        }

        // G:已存在未来生效的租赁变更单，不允许反审核
        if (checkFutureLeaseChange(bill)) {
            errorInfo.add(ResManager.loadKDString("已存在未来生效的租赁变更单，不允许反审核。", "LeaseChangeBillValidator_6", "fi-fa-business"));
        }

        return errorInfo;

    }

    /**
     * 校验生效日期、变更项目、是否有当天或未来生效的租赁变更，以及合同已下推卡片且卡片已审核
     *
     * @param bill 合同变更单
     */
    private static List<String> checkLeaseContactAllowsChange(DynamicObject bill) {
        // Runs the effective-date range, change-item, future-change and card checks in that order.
        // The card check's early returns affect only its own messages.
        List<String> errorInfo = new ArrayList<>(8);

        // 01 校验生效日期
        errorInfo.addAll(checkEffectiveDateRange(bill));

        // 02 校验变更项目
        errorInfo.addAll(checkChangeItems(bill));

        // 03 E:已生成当天生效及之后生效的租赁变更，不能变更
        if (checkFutureLeaseChange(bill)) {
            errorInfo.add(ResManager.loadKDString("已存在当天或未来生效的租赁变更单，不允许变更。", "LeaseChangeBillValidator_10", "fi-fa-business"));
        }
        // 04 F、H
        errorInfo.addAll(checkContractIsPushAndCardStatus(bill));
        return errorInfo;
    }

    /**
     * 额外校验：当前合同信息不能与变更后的合同信息相同
     *
     * @param bill 合同变更单
     * @param aftContract 变更后合同
     */
    private static List<String> checkContractChangeInfo(DynamicObject bill, DynamicObject aftContract, DynamicObject oriLeaseContract) {

        List<String> errorInfo = new ArrayList<>(8);

        // 01 是否豁免合同
        if (checkIsExemptChanged(bill, aftContract)) {
            errorInfo.add(
                ResManager.loadKDString("合同是否豁免发生变化，不允许变更。", "LeaseChangeBillValidator_12", "fi-fa-business"));
        }

        // 02 合同信息校验(后台校验)
        List<String> contractSubmitValidateResult = LeaseContractValidator.validateContractForSubmit(aftContract);
        // Problems with the changed contract are joined with no separator into one message. In
        // that case the liability, pay rule, rent settle and unchanged-field checks are all
        // skipped.
        if (!contractSubmitValidateResult.isEmpty()) {
            errorInfo.add(
                String.format(ResManager.loadKDString("变更后的合同信息存在以下问题，请修改：%s", "LeaseChangeBillValidator_14", "fi-fa-business"),
                    String.join("", contractSubmitValidateResult)));
        } else {

            // 03 B:前后租赁负债现值是否存在差异
            DynamicObject leaseContract = bill.getDynamicObject("leasecontract");

            // Rent settle status A on the original contract blocks the change, but the remaining
            // checks still run so that all messages are shown.
            String rentStatus = leaseContract.getString("rentsettlestatus");
            if (LeaseContractRentSettleStatus.A.name().equals(rentStatus)) {
                // 未计息禁止变更
                errorInfo.add(ResManager.loadKDString("合同未计息，不允许变更。", "LeaseChangeBillValidator_11", "fi-fa-business"));
            }

            // Regenerating the pay plan and recalculating amounts modify aftContract in place. The
            // liability comparison and the later unchanged-field check therefore see the
            // recomputed values.
            if (LeaseChangeUtil.isEffectPayPlan(bill)) {
                // 重算付款计划及合同金额
                LeaseUtil.generatePayPlan4Chg(aftContract, oriLeaseContract);
                LeaseUtil.calLeaseContractAmount4Submit(aftContract);

                BigDecimal aftLeaseLiab = aftContract.getBigDecimal("leaseliab");
                BigDecimal befLeaseLiab = leaseContract.getBigDecimal("leaseliab");
                logger.info("租赁变更校验：变更前租赁负债现值=[{}]， 变更后租赁负债现值=[{}]，合同号[{}]", befLeaseLiab, aftLeaseLiab,
                    leaseContract.getString("number"));
                // compareTo ignores scale, so 10000.00 and 10000 count as equal. The check is
                // skipped when the original contract's rent settle status is C.
                if (aftLeaseLiab.compareTo(befLeaseLiab) != 0 &&
                    // 计息状态为 C 时不做此校验
                    !LeaseContractRentSettleStatus.C.name().equals(rentStatus)) {
                    errorInfo.add(ResManager.loadKDString("变更前后租赁负债现值存在变化，请先对合同计息。", "LeaseChangeBillValidator_34", "fi-fa-business"));
                }

                // 04 C: 变更生效日前的付款规则不能变化
                errorInfo.addAll(isPayRuleChangedBeforeEffectiveDate(bill, aftContract, oriLeaseContract));

                // 05: 变更前后是否需要计息必须一致
                errorInfo.addAll(checkRentSettleStatusChanged(bill, aftContract));

            }

            // 06 校验是否有变化项目发生实际的变化
            List<String> hasChanged = checkHasChanged(bill, aftContract);
            // Runs even when the pay plan is not affected, so every listed change item must
            // actually differ.
            errorInfo.addAll(hasChanged);
        }

        return errorInfo;
    }

    /**
     * 变更了 `payruleentryentity(付款规则)  leaseenddate(租赁结束日期)  discountrate(年化折现率)  leaser(出租人)` 时，
     * 校验计息与摊销凭证及付款计划
     */
    private static List<String> checkForFinChanged( DynamicObject bill) {

        // Shared by submit and audit; when none of the financial fields changed it returns the
        // empty list without querying anything.
        List<String> errorInfo = new ArrayList<>(4);

        // 1、校验是否变更了 `payruleentryentity(付款规则)  leaseenddate(租赁结束日期)  discountrate(年化折现率)  leaser(出租人)`
        if (!isEffectiveFinInfo(bill)) {
            return errorInfo;
        }

        // 2、计息与摊销是否已生成凭证
        errorInfo.addAll(checkRentSettleHasVoucher4Submit(bill));

        // 生效日后（包括当日）的付款计划不能存在下游单据或实际付款金额
        errorInfo.addAll(checkPayPlanIsPushOrPaid(bill));

        return errorInfo;
    }

    /**
     * B.1.1: 校验 `payruleentryentity(付款规则)  leaseenddate(租赁结束日期)  discountrate(年化折现率)  leaser(出租人)` 是否存在更新
     */
    private static boolean isEffectiveFinInfo(DynamicObject bill) {
        // Example: change fields of lease end date plus one field outside the set leave only lease
        // end date after retainAll, so the result is true.
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);
        changeFields.retainAll(EFFECTIVE_FIN_ITEMS);
        return !changeFields.isEmpty();
    }

    /**
     * 按照付款计划日期进行摊销
     */
    private static List<String> checkAmortizeDateAftEffectiveDate(DynamicObject bill) {

        // Finds pay plans whose plan pay date falls before the effective date but whose monthly
        // amortization pay dates reach the effective date or later. The error asks for the
        // effective date to move past the latest such pay date.
        List<String> errorInfo = new ArrayList<>(1);

        // 生效日期
        Date effectiveDate = bill.getDate("effectivedate");

        // 租赁合同
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        // The contract is reloaded by primary key so that its pay plan and pay rule entries are
        // complete.
        leaseContract = BusinessDataServiceHelper.loadSingleFromCache(leaseContract.getPkValue(), "fa_lease_contract");

        // 核算组织
        DynamicObject org = leaseContract.getDynamicObject("org");

        // 摊销利息分录的策略为 A 时不校验
        String interestAmortizeSchema = SystemParamHelper.getStringParam("interest_amortize_schema",
            (Long)org.getPkValue(), InterestAmortizeSchema.A.name());
        // The org's interest_amortize_schema parameter defaults to A, and A turns this check off.
        if (InterestAmortizeSchema.A.name().equals(interestAmortizeSchema)) {
            return errorInfo;
        }

        // 存在付款计划日在变更前，但摊销到变更生效日后的大于等于 `变更生效日期`
        List<Date> payDateList = new ArrayList<>();

        DynamicObjectCollection payPlanEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");

        for (DynamicObject row : payPlanEntry) {

            // 校验 `付款计划日期` 在生效日期前且摊销日在生效日期后的计划
            // 计划付款日
            Date planPayDate = row.getDate("planpaydate");
            // Rows whose plan pay date is on or after the effective date are out of scope.
            if (DateUtil.compareDate(planPayDate, effectiveDate) >= 0) {
                continue;
            }

            // 付款项目
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            // 只校验核算分类为 A 的付款项目
            String acctClass = payItem.getString("accountingclass");
            // Only pay items of accounting class A are checked; every other class is skipped.
            if (!"A".equals(acctClass)) {
                continue;
            }
            // 计划始
            Date planStartDate = row.getDate("plan_startdate");
            // 计划末
            Date planEndDate = row.getDate("plan_enddate");

            // 付款规则
            DynamicObject payRuleRow = LeaseUtil.getPayRuleRow(leaseContract, payItem.getLong("id"), planStartDate);

            // The pay rule in force for the row's pay item at the plan start date decides the
            // frequency, pay point and relative pay day used below.
            String frequency = payRuleRow.getString("frequency");
            if (PayFrequency.F.name().equals(frequency)) {
                // 付款频率为 F 时跳过
                continue;
            }
            String payPoint = payRuleRow.getString("paypoint");
            int relativePayDate = payRuleRow.getInt("relativepaydate");

            // Walks the plan period one natural month at a time from plan start to plan end, both
            // inclusive.
            Date startDate = planStartDate;
            // 摊销周期
            while (DateUtil.compareDate(startDate, planEndDate) <= 0) {
                // 按自然月拆分摊销区间
                Date endDate = DateUtil.addNaturalMonth(startDate, 1);
                // Example: a slice starting on the 15th ends on the 14th of the next month. The
                // slice end is then clamped to the plan end, so the last slice can be shorter.
                endDate = DateUtil.addDay(endDate, -1);

                if (DateUtil.compareDate(endDate, planEndDate) > 0) {
                    endDate = planEndDate;
                }

                // The pay date of each slice is computed from the slice bounds with the rule's pay
                // point and relative pay day.
                Date payDate = LeaseUtil.calPlanPayDate(startDate, endDate, payPoint, relativePayDate);

                // The start date advances before the skip below. Without this the loop would never
                // reach the plan end.
                startDate = DateUtil.addDay(endDate, 1);

                // 只收集生效日及之后的付款日
                if (DateUtil.compareDate(payDate, effectiveDate) < 0) {
                    continue;
                }

                payDateList.add(payDate);
            }
        }

        if (!payDateList.isEmpty()) {
            // 取最大摊销到的边界值
            Date lastAmortizeDate = payDateList.stream().max(DateUtil::compareDate).get();
            errorInfo.add(String.format(ResManager.loadKDString(
                "存在计划付款日在变更生效日之前，但摊销到变更生效日之后的付款计划，请调整变更生效日到[%s]之后。",
                "LeaseChangeBillValidator_33", "fi-fa-business"), DateUtil.getShortDate().format(lastAmortizeDate)));
        }

        return errorInfo;
    }

    /**
     * 合同变更提交：校验核算组织的租赁初始化单据启用状态
     */
    private static List<String> checkLeaseInitEnable(DynamicObject bill) {

        // A missing lease init returns at once; otherwise the init must be in status C and
        // enabled, and failing either adds one message.
        List<String> errorInfo = new ArrayList<>(1);

        DynamicObject leaseInit = getLeaseInitFromCache(bill);
        if (leaseInit == null) {
            errorInfo
                .add(ResManager.loadKDString("请先创建核算组织对应的租赁初始化。", "LeaseChangeBillValidator_35", "fi-fa-business"));
            return errorInfo;
        }

        String status = leaseInit.getString("status");
        boolean enable = leaseInit.getBoolean("enable");

        if (!BillStatus.C.name().equals(status) || !enable) {
            errorInfo
                .add(ResManager.loadKDString("请先启用核算组织的租赁初始化。", "LeaseChangeBillValidator_16", "fi-fa-business"));
        }
        return errorInfo;
    }

    /**
     * A:校验生效日是否在合同期内区间：初始确认日（或系统切换日） - 租赁结束日
     */
    private static List<String> checkEffectiveDateRange(DynamicObject bill) {

        // The effective date must lie within the contract period, both ends inclusive.
        // Date.compareTo compares full instants, so the time part of each date counts.
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");

        String sourceType = leaseContract.getString("sourcetype");
        Date sysSwitchDate = leaseContract.getDate("sysswitchdate");

        Date initConfirmDate = leaseContract.getDate("initconfirmdate");

        Date leaseEndDate = leaseContract.getDate("leaseenddate");
        Date effectiveDate = bill.getDate("effectivedate");

        // Source type A uses the initial confirmation date as the lower bound; every other source
        // type uses the system switch date.
        if (LeaseContractSourceType.A.name().equals(sourceType)) {
            // 校验区间 (初始确认日 - 租赁结束日)
            if (effectiveDate.compareTo(initConfirmDate) < 0 || effectiveDate.compareTo(leaseEndDate) > 0) {
                errorInfo.add(
                    ResManager.loadKDString("“变更生效日”必须大于等于原合同“初始确认日”且小于等于原合同“租赁结束日”。", "LeaseChangeBillValidator_9", "fi-fa-business"));
            }
        } else {
            // 校验区间 (系统切换日 - 租赁结束日)
            if (effectiveDate.compareTo(sysSwitchDate) < 0 || effectiveDate.compareTo(leaseEndDate) > 0) {
                errorInfo.add(
                    ResManager.loadKDString("“变更生效日”必须大于等于原合同“系统切换日”且小于等于原合同“租赁结束日”。", "LeaseChangeBillValidator_35", "fi-fa-business"));
            }

        }

        return errorInfo;
    }

    /**
     * 校验变更项目：豁免合同禁止变更年化折现率
     *
     * @param bill 合同变更单
     */
    private static List<String> checkChangeItems(DynamicObject bill) {

        List<String> errorInfo = new ArrayList<>(1);

        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        boolean isExempt = leaseContract.getBoolean("isexempt");
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);

        // Only exempt contracts are limited here: changing the discount rate on one adds an error.
        if (isExempt && changeFields.contains("discountrate")) {
            errorInfo.add(ResManager.loadKDString("豁免合同不允许变更年化折现率。", "LeaseChangeBillValidator_26", "fi-fa-business"));
        }
        return errorInfo;
    }

    /**
     * E:已生成当天生效及之后生效的租赁变更，不能变更
     *
     * @param bill 合同变更单
     */
    private static boolean checkFutureLeaseChange(DynamicObject bill) {
        // Passes this bill's primary key along with the contract key and effective date to
        // LeaseFutureBizChecker.
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        Date effectiveDate = bill.getDate("effectivedate");
        return LeaseFutureBizChecker.existFutureLeaseChangeBill(bill.getPkValue(), leaseContract.getPkValue(), effectiveDate);
    }

    /**
     * F:非豁免合同且合同已下推租赁卡片，否则不允许变更; H:非豁免合同且财务卡片未审核，不允许变更。
     *
     * @param bill 合同变更单
     */
    private static List<String> checkContractIsPushAndCardStatus(DynamicObject bill) {

        // Exempt contracts skip this check entirely. Other contracts need a non-backup real card,
        // a financial card for it and an audited financial card, checked in that order, with each
        // failure returning one message.
        List<String> errorInfo = new ArrayList<>(1);

        // 豁免合同不校验
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        boolean isExempt = leaseContract.getBoolean("isexempt");

        if (isExempt) {
            return errorInfo;
        }

        // Real cards can come from the contract itself or from its init record, both looked up by
        // the same contract id, so both sets of target bills are merged.
        Map<String, HashSet<Long>> targetBills =
            BFTrackerServiceHelper.findTargetBills("fa_lease_contract", new Long[] {leaseContract.getLong("id")});
        Map<String, HashSet<Long>> initTargetBills =
            BFTrackerServiceHelper.findTargetBills("fa_lease_contract_init", new Long[] {leaseContract.getLong("id")});
        Set<Long> cardIds = new HashSet<>(1);
        if (targetBills.get("fa_card_real") != null) {
            cardIds.addAll(targetBills.get("fa_card_real"));
        }
        if (initTargetBills.get("fa_card_real") != null) {
            cardIds.addAll(initTargetBills.get("fa_card_real"));
        }

        // No linked real card means the contract was never pushed to a card.
        if (cardIds.size() == 0) {
            // F:非豁免合同且合同已下推租赁卡片，否则不允许变更
            errorInfo.add(ResManager.loadKDString("合同未下推生成卡片，不允许变更。", "LeaseChangeBillValidator_17", "fi-fa-business"));
            return errorInfo;
        }

        // 查询非备份的实物卡片
        DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "id", new QFilter[] {
            new QFilter("id", QCP.in, cardIds), new QFilter("isbak", QCP.equals, Boolean.FALSE)});
        // Every id of the merged set is queried, filtered to non-backup cards; only backup cards
        // fail as if no card existed.
        if (realCard == null) {
            errorInfo.add(ResManager.loadKDString("合同未下推生成卡片，不允许变更。", "LeaseChangeBillValidator_17", "fi-fa-business"));
            return errorInfo;
        } else {
            // 校验实物卡片是否已生成财务卡片，且财务卡片是否已审核
            QFilter finCardFilter = new QFilter("realcard", QCP.equals, realCard.getLong("id"));
            DynamicObject finCard =
                QueryServiceHelper.queryOne("fa_card_fin", "billstatus", finCardFilter.toArray());
            if (finCard == null) {
                errorInfo.add(ResManager.loadKDString("合同下推的实物卡片未生成财务卡片，不允许变更。", "LeaseChangeBillValidator_18",
                    "fi-fa-business"));
                return errorInfo;
            } else {
                // The financial card found for the real card must be in status C; any other status
                // blocks the change.
                String billStatus = finCard.getString("billstatus");
                // H:非豁免合同且财务卡片未审核，不允许变更
                if (!BillStatus.C.name().equals(billStatus)) {
                    errorInfo
                        .add(ResManager.loadKDString("合同下推的财务卡片未审核，不允许变更。", "LeaseChangeBillValidator_19", "fi-fa-business"));
                    return errorInfo;
                }
            }
        }

        return errorInfo;
    }

    /**
     * 01 是否豁免合同
     *
     * @param bill 合同变更单
     * @param aftContract 变更后合同
     */
    private static boolean checkIsExemptChanged(DynamicObject bill, DynamicObject aftContract) {
        // Exclusive or is true only when the exempt flag differs between the original contract and
        // the changed contract.
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        boolean isExempt = leaseContract.getBoolean("isexempt");
        boolean aftIsExempt = aftContract.getBoolean("isexempt");
        return isExempt ^ aftIsExempt;
    }

    /**
     * 06 校验是否有变化项目发生实际的变化
     *
     * @param bill 合同变更单
     * @param aftContract 变更后合同
     */
    private static List<String> checkHasChanged(DynamicObject bill, DynamicObject aftContract) {
        // Reports change items whose value did not actually change. isDiff is true when the before
        // and after values are equal, and those fields are listed as unchanged.
        List<String> errorInfo = new ArrayList<>(1);

        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        // 重新加载原合同
        leaseContract = reloadContractFromCache(leaseContract.getPkValue());

        // The original contract is reloaded by primary key so that comparisons use its stored
        // values rather than the reference held on the bill.
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("fa_lease_contract");

        List<String> noChangedFields = new ArrayList<>(changeFields.size());

        for (String field : changeFields) {
            // Field names are resolved against the lease contract entity. A property of a type not
            // handled below leaves isDiff false, so it is never reported.
            DynamicProperty property = entityType.getProperty(field);

            // Entry fields are not compared here; the pay rule entry is compared separately after
            // the loop.
            if (property instanceof EntryProp) {
                // 分录类型的变更项不在此比较
                continue;
            }

            boolean isDiff = false;
            if (property instanceof DateProp) {
                Date befDate = leaseContract.getDate(field);
                Date aftDate = aftContract.getDate(field);
                isDiff = DateUtil.compareDate(befDate, aftDate) == 0;
            } else if (property instanceof BasedataProp) {
                // Base data fields are compared by their id suffix field, so two references to the
                // same record count as equal.
                long befPropId = leaseContract.getLong(field + "_id");
                long aftPropId = aftContract.getLong(field + "_id");
                isDiff = befPropId == aftPropId;
            } else if (property instanceof TextProp) {
                String befString = leaseContract.getString(field);
                String aftString = aftContract.getString(field);
                isDiff = Objects.equals(befString, aftString);
            } else if (property instanceof DecimalProp) {
                // Null decimals count as zero, so a null before value and a 0 after value count as
                // unchanged.
                BigDecimal befDecimal = leaseContract.getBigDecimal(field);
                befDecimal = befDecimal == null ? BigDecimal.ZERO : befDecimal;
                BigDecimal aftDecimal = aftContract.getBigDecimal(field);
                aftDecimal = aftDecimal == null ? BigDecimal.ZERO : aftDecimal;
                isDiff = befDecimal.compareTo(aftDecimal) == 0;
            } else if (property instanceof LongProp) {
                long bef = leaseContract.getLong(field);
                long aft = aftContract.getLong(field);
                isDiff = bef == aft;
            }

            if (isDiff) {
                noChangedFields.add(property.getDisplayName().getLocaleValue());
            }

        }

        // The pay rule counts as unchanged when comparePayRule against the reloaded contract
        // reports no changed pay item ids.
        if (changeFields.contains("payruleentryentity")) {
            Date effectiveDate = bill.getDate("effectivedate");
            PayRuleCompareResult compareResult = LeaseChangeUtil.comparePayRule(leaseContract, aftContract, effectiveDate);
            // 所有付款规则没有变更
            if (compareResult.getChangedPayItemIds().isEmpty()) {
                noChangedFields.add(ResManager.loadKDString("付款规则", "LeaseChangeBillValidator_28", "fi-fa-business"));
            }
        }

        // All unchanged fields go into one message, joined by a comma and space.
        if (!noChangedFields.isEmpty()) {
            errorInfo.add(String.format(
                ResManager.loadKDString("以下变更项没有发生变更，请修改对应的字段或移除该变更项：%s。",
                    "LeaseChangeBillValidator_27", "fi-fa-business"),
                String.join(", ", noChangedFields)));
        }

        return errorInfo;
    }

    /**
     * C: 校验变更生效日前的付款规则没有变化。
     *
     * @param bill 租赁变更单
     * @param aftContract 变更后合同
     * @param oriLeaseContract 原合同
     */
    private static List<String> isPayRuleChangedBeforeEffectiveDate(DynamicObject bill, DynamicObject aftContract,
        DynamicObject oriLeaseContract) {
        // Compares the pay rules of the original contract passed in by the caller with those of
        // the changed contract around the effective date. Any change before that date is rejected.
        List<String> errorInfo = new ArrayList<>(1);

        Date effectiveDate = bill.getDate("effectivedate");

        PayRuleCompareResult compareResult = LeaseChangeUtil.comparePayRule(oriLeaseContract, aftContract, effectiveDate);
        if (compareResult.isChangedBeforeEffective()) {
            Set<String> planNumberSet = compareResult.getChangedPlanNumberBeforeEffective();
            // Plan numbers are sorted in natural order so the message lists them in the same order
            // every time.
            String planNumbers =
                planNumberSet.stream().sorted(Comparator.naturalOrder()).collect(Collectors.joining(", "));

            errorInfo.add(String.format(
                ResManager.loadKDString("变更生效日之前的付款规则发生变化，不允许变更，请核对具体的付款计划：%s。",
                    "LeaseChangeBillValidator_22", "fi-fa-business"),
                planNumbers));
        }

        return errorInfo;
    }

    /**
     * D:变更前后是否需要计息必须一致
     *
     * @param aftContract 变更后合同
     */
    private static List<String> checkRentSettleStatusChanged(DynamicObject bill, DynamicObject aftContract) {
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        // 重新加载原合同
        leaseContract = reloadContractFromCache(leaseContract.getPkValue());

        // Whether a contract needs rent settlement is decided by LeaseUtil for the reloaded
        // original and for the changed contract. Only a mismatch in either direction is an error.
        boolean befNeedRentSettle = LeaseUtil.isNeedRentSettle(leaseContract);
        boolean aftNeedRentSettle = LeaseUtil.isNeedRentSettle(aftContract);

        if (befNeedRentSettle && !aftNeedRentSettle) {
            errorInfo.add(
                ResManager.loadKDString("变更前合同需要计息，不能变更为无需计息的合同。", "LeaseChangeBillValidator_40", "fi-fa-business"));
        } else if (!befNeedRentSettle && aftNeedRentSettle) {
            errorInfo
                .add(ResManager.loadKDString("变更前合同无需计息，不能变更为需要计息的合同。", "LeaseChangeBillValidator_41", "fi-fa-business"));
        }
        return errorInfo;
    }

    /**
     * B.1.2: 提交校验：生效日在当前期间之后时从生效日起，否则从当前期间开始日起，不能存在已生成凭证的计息与摊销
     *
     * @param bill 租赁变更单
     */
    private static List<String> checkRentSettleHasVoucher4Submit(DynamicObject bill) {
        // The checked range starts at the effective date when that date lies after the current
        // period's end. Otherwise it starts at the current period's begin date.
        List<String> errorInfo = new ArrayList<>(1);

        DynamicObject leaseInit = getLeaseInitFromCache(bill);
        // The current period dates come from the org's lease init; a missing init is already
        // reported by checkLeaseInitEnable.
        if (leaseInit == null) {
            return errorInfo;
        }
        Date endDate = leaseInit.getDate("curperiod.enddate");
        Date beginDate = leaseInit.getDate("curperiod.begindate");
        Date effectiveDate = bill.getDate("effectivedate");

        // 是否是未来生效日期
        boolean isFutureEffective = (DateUtil.compareShortDate(effectiveDate, endDate) > 0);

        // Example: with a current period from B to E, an effective date after E checks vouchers
        // from the effective date, and any other effective date checks from B.
        Date checkStartDate = isFutureEffective ? effectiveDate : beginDate;

        long leaseContractId = bill.getLong(Fa.id("leasecontract"));

        // Which message is shown depends on which start date was used, so the user knows whether
        // the effective period or the current period is blocked.
        boolean hasVoucher = checkRentSettleHasVoucherAfterDate(leaseContractId, checkStartDate);
        if (hasVoucher) {
            if (isFutureEffective) {
                errorInfo.add(ResManager.loadKDString("变更生效日所在期间及后续期间的计息与摊销已生成凭证，不允许变更。",
                    "LeaseChangeBillValidator_20", "fi-fa-business"));
            } else {
                errorInfo.add(ResManager.loadKDString("主账簿当前期间及后续期间的计息与摊销已生成凭证，不允许变更。", "LeaseChangeBillValidator_21",
                    "fi-fa-business"));
            }

        }
        return errorInfo;
    }

    /**
     * Finds the rent settle records of the contract with a settle date on or after the given date,
     * inclusive. It then asks FaDepreUtil whether any of them has a voucher.
     */
    private static boolean checkRentSettleHasVoucherAfterDate(long leaseContractId, Date date) {
        // 查询租赁合同的摊销与计息
        QFilter[] filters = new QFilter[] {new QFilter("leasecontract", QCP.equals, leaseContractId),
            new QFilter("settledate", QCP.large_equals, date)};
        DynamicObjectCollection rentSettle = QueryServiceHelper.query("fa_lease_rent_settle", "id", filters);

        List<Object> rentSettleIds = rentSettle.stream().map(v -> v.get("id")).collect(Collectors.toList());

        // 判断是否生成凭证
        return FaDepreUtil.hashVouncherV2(rentSettleIds, "fa_lease_rent_settle");

    }

    /**
     * D:生效日后（包括当日）的付款计划不能存在下游单据或实际付款金额
     *
     * @param bill 租赁变更单
     */
    private static List<String> checkPayPlanIsPushOrPaid(DynamicObject bill) {

        // Inspects pay plan rows of the reloaded contract whose plan pay date is on or after the
        // effective date. It stops at the first row that has a non-zero real pay amount or a
        // downstream bill.
        List<String> errorInfo = new ArrayList<>(1);
        Date effectiveDate = bill.getDate("effectivedate");

        // 生效日期后的付款计划
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        // 重新加载原合同
        leaseContract = reloadContractFromCache(leaseContract.getPkValue());

        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");

        boolean findErrData = false;
        for (DynamicObject row : planEntry) {
            Date planPayDate = row.getDate("planpaydate");
            if (DateUtil.compareDate(planPayDate, effectiveDate) >= 0) {
                BigDecimal realPayAmount = row.getBigDecimal("realpayamount");
                // compareTo against zero means 0.00 also counts as unpaid.
                if (BigDecimal.ZERO.compareTo(realPayAmount) != 0) {
                    findErrData = true;
                    break;
                }
                // 付款计划是否存在下游单据
                boolean isPush = BFTrackerServiceHelper.isPush("fa_lease_pay_plan", (Long)row.getPkValue());
                // A row that is unpaid is still rejected when its pay plan entry has a downstream
                // bill.
                if (isPush) {
                    findErrData = true;
                    break;
                }
            }
        }

        if (findErrData) {
            errorInfo.add(ResManager.loadKDString("变更生效日后付款计划存在下游单据或实际付款金额不为0。",
                "LeaseChangeBillValidator_5", "fi-fa-business"));
        }

        return errorInfo;
    }

    /**
     * A:租赁合同的业务状态是否为正常
     */
    private static boolean checkContractBizStatus(DynamicObject bill) {
        // Reads the status from the contract reference on the bill; status A is the normal status
        // required for unaudit.
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        String bizStatus = leaseContract.getString("bizstatus");
        return LeaseContractBizStatus.A.name().equals(bizStatus);
    }

    /**
     * B:租赁变更单是否存在下游单据
     */
    private static boolean checkLeaseChangeBillIsPush(DynamicObject bill) {
        // Any downstream bill of this change bill blocks unaudit.
        return BFTrackerServiceHelper.isPush("fa_lease_change_bill", bill.getLong("id"));
    }

    /**
     * C:摊销日及之后是否存在已生成凭证的摊销与计息 - 反审核校验
     *
     * @param bill 租赁变更单
     */
    private static boolean checkRentSettleHasVoucherAfterAmortizationDate(DynamicObject bill) {

        // Unaudit measures from the bill's amortization date instead of the effective date, with
        // the range including that date.
        Date amortizationDate = bill.getDate("amortizationdate");
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));
        return checkRentSettleHasVoucherAfterDate(leaseContractId, amortizationDate);

    }

    /**
     * 校验摊销与计息及计息明细的摊销期间不能为空
     */
    private static List<String> checkAmortizationPeriodIsNull(DynamicObject bill) {
        // An amortization period id of 0 is treated as empty. Rent settle records are checked
        // first, and interest details only when no rent settle record is empty.
        List<String> errorInfo = new ArrayList<>(1);
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));

        // 摊销与计息中不允许摊销期间为空
        QFilter[] rentSettleFilters = new QFilter[] {new QFilter("leasecontract", QCP.equals, leaseContractId),
            new QFilter("amortizationperiod", QCP.equals, 0L)};
        boolean existsRentSettle = QueryServiceHelper.exists("fa_lease_rent_settle", rentSettleFilters);
        if (existsRentSettle) {
            errorInfo.add(
                ResManager.loadKDString("存在摊销与计息的“摊销期间”为空，请先维护会计期间并升级数据。", "LeaseChangeBillValidator_37", "fi-fa-business"));
            return errorInfo;
        }

        // The interest detail filter reaches into the detail entry, so a single detail line with
        // period 0 is enough to match.
        QFilter[] interestDetailFilters = new QFilter[] {new QFilter("leasecontract", QCP.equals, leaseContractId),
            new QFilter(Fa.dot("detailentry", "amortizationperiod"), QCP.equals, 0L)};
        boolean existsInterestDetail = QueryServiceHelper.exists("fa_interest_detail", interestDetailFilters);
        if (existsInterestDetail) {
            errorInfo
                .add(ResManager.loadKDString("存在计息明细的“摊销期间”为空，请先维护会计期间并升级数据。", "LeaseChangeBillValidator_38", "fi-fa-business"));
            return errorInfo;
        }

        return errorInfo;
    }

    /**
     * Loads the lease init of the original contract's org with only the enable flag, status and
     * current period dates. Callers that test the result treat a missing init as null.
     */
    private static DynamicObject getLeaseInitFromCache(DynamicObject bill) {
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        long orgId = leaseContract.getLong(Fa.id("org"));
        QFilter[] filter = new QFilter[] {new QFilter("org", QCP.equals, orgId)};
        String fields = Fa.comma("enable", "status", "curperiod.begindate", "curperiod.enddate");
        DynamicObject leaseInit = BusinessDataServiceHelper.loadSingleFromCache("fa_lease_init", fields, filter);
        return leaseInit;
    }

    /**
     * 加载合同单据
     *
     * @param pk 合同单据主键
     */
    private static DynamicObject reloadContractFromCache(Object pk) {
        // Loads the full lease contract by primary key through the cache helper; several checks
        // call this for the stored state instead of using the bill's reference.
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "fa_lease_contract");
    }

}
