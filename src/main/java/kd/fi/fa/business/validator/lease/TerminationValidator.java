/*
 * Checks a batch of lease-contract termination requests and returns localized error messages, one
 * per broken rule, each prefixed with the 1-based row of the request in the input list. validate
 * first runs a required-field pass and stops there if anything is missing, so the query-based
 * checks can rely on every row having a contract id, a termination date and a reduction mode.
 * Otherwise it loads the contracts, the organizations' main books, the tracked asset cards and
 * future change bills for each row. It then looks for amortization data without a period and sorts
 * all messages as strings.
 */
package kd.fi.fa.business.validator.lease;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.TransitionPlan;
import kd.fi.fa.business.lease.LeaseFutureBizChecker;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁合同终止校验
 */
public class TerminationValidator {
    /**
     * Requests in caller order; the position of each entry, counted from 1, is the row number
     * shown in messages.
     */
    private final List<LeaseTerminationParam> params;

    public TerminationValidator(List<LeaseTerminationParam> params) {
        this.params = params;
    }

    /**
     * An empty result means every request passed. Because the required-field check returns early,
     * rows with a missing contract id, date or mode never reach the query-based checks, which
     * would otherwise look up contract id 0 or compare against a null date. The final sort uses
     * natural string order, not row order.
     */
    public List<String> validate() {
        // 过滤不能为空的字段
        List<String> errorInfo = validateMustInput();
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        // 校验行数据
        errorInfo.addAll(validateData());
        // 校验是否存在摊销期间为空的数据
        errorInfo.addAll(checkAmortizationPeriodIsNull());
        // 排序
        return errorInfo.stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
    }

    /**
     * Adds one message per missing value per row, so a row missing all three values yields three
     * messages. A null or empty list yields only the no-contracts message. Zero is the unset value
     * for both ids.
     */
    private List<String> validateMustInput() {
        List<String> errorInfo = new ArrayList<>(16);
        if (params == null || params.isEmpty()) {
            errorInfo.add(ResManager.loadKDString("无符合条件的合同。", "TerminationValidator_8", "fi-fa-business",
                    new Object[0]));
            return errorInfo;
        }
        // seq advances for every row, including rows that pass, so it stays equal to the list
        // position.
        int seq = 1;
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            if (contractId == 0L) {
                errorInfo.add(String.format(ResManager.loadKDString("第%s行：租赁合同不能为空。",
                        "TerminationValidator_9", "fi-fa-business", new Object[0]), seq));
            }
            Date leaseTerminationDate = param.getTerminationDate();
            if (leaseTerminationDate == null) {
                errorInfo.add(String.format(ResManager.loadKDString("第%s行：租赁终止日不能为空。",
                        "TerminationValidator_0", "fi-fa-business", new Object[0]), seq));
            }
            long changeModeId = param.getChangeModeId();
            if (changeModeId == 0L) {
                errorInfo.add(String.format(ResManager.loadKDString("第%s行：减少方式不能为空。",
                        "TerminationValidator_1", "fi-fa-business", new Object[0]), seq));
            }
            seq++;
        }
        return errorInfo;
    }

    /**
     * Relies on every request having a contract id and a termination date, which validate ensures
     * by running the required-field check first. It stops with a single message when any contract
     * id is unknown. Otherwise it checks each row against its contract, its organization's main
     * book and its asset cards, and may add several messages for the same row.
     */
    private List<String> validateData() {
        List<String> errorInfo = new ArrayList<>(16);
        // 根据传入参数获取合同id集合
        Set<Long> contractIdSet = params.stream()
                .map(LeaseTerminationParam::getContractId)
                .collect(Collectors.toSet());
        // 查询合同数据
        String contractFields = Fa.comma("id", "org", "leasetermstartdate", "leaseenddate",
                "sysswitchdate", "assetqtycreate", "isexempt", "transitionplan", "sourcetype", "initconfirmdate");
        DynamicObjectCollection contracts = QueryServiceHelper.query("fa_lease_contract", contractFields,
                new QFilter("id", "in", contractIdSet).toArray());

        Map<Long, DynamicObject> contractMap = contracts.stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        // 校验是否所有合同id都能查到合同数据
        if (!contractMap.keySet().containsAll(contractIdSet)) {
            // Removing the found ids leaves only the unknown ones in contractIdSet, which the
            // message prints in set form, e.g. [1001, 1002]; no row checks run in this case.
            contractIdSet.removeAll(contractMap.keySet());
            errorInfo.add(String.format(ResManager.loadKDString("根据合同id找不到对应的合同数据：%s。",
                    "TerminationValidator_10", "fi-fa-business", new Object[0]), contractIdSet));
            return errorInfo;
        }
        // 查询组织主账簿当前期间结束日期
        Set<Long> orgIdSet = contracts.stream().map(v -> v.getLong("org")).collect(Collectors.toSet());
        // Maps each organization to the end date of its main book's current period, which is the
        // upper bound for termination dates below.
        Map<Long, Date> endDateMap = getMainBookByOrgIds(orgIdSet);
        // 查询合同下是否存在未就绪的资产卡片
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("fa_lease_contract",
                contractIdSet.toArray(new Long[0]));

        Map<String, HashSet<Long>> initTargetBills = BFTrackerServiceHelper.findTargetBills(
                "fa_lease_contract_init", contractIdSet.toArray(new Long[0]));
        Set<Long> cardIds = new HashSet<>(contractIdSet.size());
        if (targetBills.get("fa_card_real") != null) {
            cardIds.addAll(targetBills.get("fa_card_real"));
        }
        if (initTargetBills.get("fa_card_real") != null) {
            cardIds.addAll(initTargetBills.get("fa_card_real"));
        }
        QFilter[] filters = {new QFilter("id", "in", cardIds),
                new QFilter("bizstatus", "!=", BizStatusEnum.READY.name())};
        // Only cards whose status differs from READY come back, and their source bill id is taken
        // as the contract id to block.
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "srcbillid", filters);
        Set<Long> unReadyContractIds = realCards.stream()
                .map(v -> v.getLong("srcbillid"))
                .collect(Collectors.toSet());
        // 校验每一条合同终止日期
        int seq = 1;
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = contractMap.get(contractId);
            Date leaseTermStartDate = leaseContract.getDate("leasetermstartdate");
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            long orgId = leaseContract.getLong("org");
            Date curPeriodEndDate = endDateMap.get(orgId);
            int assetQtyCreate = leaseContract.getInt("assetqtycreate");
            boolean isExempt = leaseContract.getBoolean("isexempt");
            String transitionPlan = leaseContract.getString("transitionplan");
            String sourceType = leaseContract.getString("sourcetype");
            Date initConfirmDate = leaseContract.getDate("initconfirmdate");
            Date sysSwitchDate = leaseContract.getDate("sysswitchdate");

            Date leaseTerminationDate = param.getTerminationDate();
            Date renewalEndDate = param.getRenewalEndDate();

            // 租赁终止日不能早于开始日，也不能大于主账簿当前期间的结束日期。
            // 合同来源为A且过渡方案为A或C时，与租赁期开始日比较
            boolean checkLeaseTermStartDate = LeaseContractSourceType.A.name().equals(sourceType)
                    && (TransitionPlan.A.name().equals(transitionPlan)
                        || TransitionPlan.C.name().equals(transitionPlan));
            if (checkLeaseTermStartDate) {
                if (DateUtil.compareDate(leaseTerminationDate, leaseTermStartDate) < 0) {
                    String leaseTermStartDateStr = DateUtil.getShortDate().format(leaseTermStartDate);
                    errorInfo.add(String.format(ResManager.loadKDString(
                            "第%1$s行：“租赁终止日”必须在租赁期开始日[%2$s]之后。",
                            "TerminationValidator_2", "fi-fa-business", new Object[0]), seq, leaseTermStartDateStr));
                }
            } else {
                // 其余情况与初始确认日比较
                if (DateUtil.compareDate(leaseTerminationDate, initConfirmDate) < 0) {
                    String initConfirmDateStr = DateUtil.getShortDate().format(initConfirmDate);
                    errorInfo.add(String.format(ResManager.loadKDString(
                            "第%1$s行：“租赁终止日”必须在初始确认日[%2$s]之后。", "TerminationValidator_12",
                            "fi-fa-business", new Object[0]), seq, initConfirmDateStr));
                }
            }

            // A date after the current period end of the organization's main book is rejected; a
            // date equal to it passes, since only a positive comparison adds a message.
            if (DateUtil.compareDate(leaseTerminationDate, curPeriodEndDate) > 0) {
                String curPeriodEndDateStr = DateUtil.getShortDate().format(curPeriodEndDate);
                errorInfo.add(String.format(ResManager.loadKDString(
                        "第%1$s行：“租赁终止日”不能大于主账簿当前期间结束日[%2$s]。",
                        "TerminationValidator_3", "fi-fa-business", new Object[0]), seq, curPeriodEndDateStr));
            }
            // 初始化合同：合同终止日期不能早于系统切换日期
            if (LeaseContractSourceType.B.name().equals(sourceType)
                    && DateUtil.compareDate(leaseTerminationDate, sysSwitchDate) < 0) {
                String sysSwitchDateStr = DateUtil.formatToString(sysSwitchDate);
                errorInfo.add(String.format(ResManager.loadKDString(
                        "第%1$s行：初始化合同的“租赁终止日”不能早于系统切换日[%2$s]。",
                        "TerminationValidator_16", "fi-fa-business", new Object[0]), seq, sysSwitchDateStr));
            }
            // 续租结束日期 必须大于 租赁终止日期
            if (renewalEndDate != null) {

                if (!LeaseUtil.isExpirationTermination(leaseEndDate, leaseTerminationDate)) {
                    errorInfo.add(String.format(ResManager.loadKDString(
                            "第%s行：提前终止的合同不能录入“续租结束日”。",
                            "TerminationValidator_4", "fi-fa-business", new Object[0]), seq));
                } else if (DateUtil.compareDate(renewalEndDate, leaseTerminationDate) <= 0) {
                    errorInfo.add(String.format(
                            ResManager.loadKDString("第%s行：“续租结束日”必须大于“租赁终止日”。",
                                    "TerminationValidator_5", "fi-fa-business", new Object[0]), seq));
                }
            }
            /*
             * 发现合同下存在卡片为未就绪状态
             */
            if (unReadyContractIds.contains(contractId)) {
                errorInfo.add(String.format(ResManager.loadKDString("第%s行：合同下推的卡片为非就绪状态，不允许终止租赁。",
                        "TerminationValidator_6", "fi-fa-business", new Object[0]), seq));
            }
            // A contract that is not exempt and still has a positive assetqtycreate value is
            // rejected, with the message stating that its cards were not generated.
            if (!isExempt && assetQtyCreate > 0) {
                errorInfo.add(String.format(ResManager.loadKDString("第%s行：合同未下推生成卡片，不允许终止租赁。",
                        "TerminationValidator_7", "fi-fa-business", new Object[0]), seq));
            }
            // Only change items for the discount rate and the payment rule entries are passed in.
            // A true result from LeaseFutureBizChecker for this contract and termination date
            // blocks the row.
            Set<String> includeItemNumbers = new HashSet<>(4);
            includeItemNumbers.add("discountrate");
            includeItemNumbers.add("payruleentryentity");
            if(LeaseFutureBizChecker.existFutureLeaseChangeBill(null, contractId,
                    leaseTerminationDate, includeItemNumbers)) {
                errorInfo.add(String.format(ResManager.loadKDString("第%s行：合同存在后续影响财务信息的租赁变更单，不允许终止租赁。",
                        "TerminationValidator_11", "fi-fa-business", new Object[0]), seq));
            }
            seq++;
        }
        return errorInfo;
    }

    /**
     * 校验租赁变更单是否已下推
     *
     * @return List<String> errorInfo
     */
    private List<String> validateLeaseChangePush() {
        List<String> errorInfo = new ArrayList<>(16);
        // 获取合同id集合
        List<Long> contractIds = params.stream()
                .map(LeaseTerminationParam::getContractId)
                .collect(Collectors.toList());
        // 非豁免的合同
        QFilter[] contractFilters = {new QFilter("id", "in", contractIds),
                new QFilter("isexempt", "=", false)};
        DynamicObjectCollection contractList = QueryServiceHelper.query("fa_lease_contract", "id",
                contractFilters);
        if (contractList.isEmpty()) {
            return errorInfo;
        }
        contractIds = contractList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        // 查询租赁变更单
        QFilter changeBillFilter = new QFilter("leasecontract", "in", contractIds);
        String changeBillFields = Fa.comma("id", "leasecontract", "changeitems");
        String changeBillOrder = Fa.comma("leasecontract", "effectivedate desc");
        DynamicObject[] changeBills = BusinessDataServiceHelper.load("fa_lease_change_bill",
                changeBillFields, changeBillFilter.toArray(), changeBillOrder);

        // 如果没有租赁变更单数据，则认为校验通过
        if (changeBills == null || changeBills.length == 0) {
            return errorInfo;
        }

        // 启用的租赁变更项
        QFilter[] changeItemFilters = {new QFilter("topic", "=", "fa_lease_contract"),
                new QFilter("enable", "=", true)};
        DynamicObjectCollection leaseChangeItems = QueryServiceHelper.query("fa_change_item",
                "id", changeItemFilters);
        // 没有数据不校验
        if (leaseChangeItems.isEmpty()) {
            return errorInfo;
        }
        List<Long> leaseChangeItemIds = leaseChangeItems.stream()
                .map(v -> v.getLong("id")).collect(Collectors.toList());
        QFilter[] changeMapFilters = {
                new QFilter("leasechgitem", "in", leaseChangeItemIds),
                new QFilter("enable", "=", true)};
        String changeMapFields = Fa.dot("leasechgitem", "number");
        DynamicObjectCollection changeMaps = QueryServiceHelper.query("fa_change_map",
                changeMapFields, changeMapFilters);
        if (changeMaps.isEmpty()) {
            return errorInfo;
        }
        // 需要控制下推的映射信息
        Set<String> needPushItems = changeMaps.stream()
                .map(v -> v.getString(Fa.dot("leasechgitem", "number")))
                .collect(Collectors.toSet());
        Set<Long> needPushContractIds = new HashSet<>(contractIds.size());
        for (DynamicObject changeBill : changeBills) {
            long changeBillId = changeBill.getLong("id");
            long contractId = changeBill.getLong(Fa.id("leasecontract"));
            if (needPushContractIds.contains(contractId)) {
                continue;
            }
            Set<String> changeFields = LeaseChangeUtil.getChangeFields(changeBill);
            changeFields.retainAll(needPushItems);
            if (changeFields.isEmpty()) {
                continue;
            }
            boolean push = BFTrackerServiceHelper.isPush("fa_lease_change_bill", changeBillId);
            if (!push) {
                needPushContractIds.add(contractId);
            }
        }
        for (int i = 0; i < params.size(); i++) {
            LeaseTerminationParam param = params.get(i);
            long contractId = param.getContractId();
            if (needPushContractIds.contains(contractId)) {
                errorInfo.add(String.format(ResManager.loadKDString("第%s行：合同存在未下推的租赁变更单，请先下推。",
                        "TerminationValidator_13", "fi-fa-business", new Object[0]), i + 1));
            }
        }
        return errorInfo;
    }

    /**
     * 校验摊销与计息、计息明细中是否存在摊销期间为空的数据
     *
     * @return List<String> errorInfo
     */
    private List<String> checkAmortizationPeriodIsNull() {
        // Runs two lookups in order and returns right after the first message is added, so at most
        // one message comes back even when both tables hold blank periods.
        List<String> errorInfo = new ArrayList<>(1);
        List<Long> contractIds = params.stream()
                .map(LeaseTerminationParam::getContractId)
                .collect(Collectors.toList());
        // 校验摊销与计息
        QFilter[] rentSettleFilters = {new QFilter("leasecontract", "in", contractIds),
                new QFilter("amortizationperiod", "=", 0L)};
        DynamicObject rentSettle = QueryServiceHelper.queryOne("fa_lease_rent_settle",
                "leasecontract", rentSettleFilters);
        if (rentSettle != null) {
            long existsNullPeriodContractId =  rentSettle.getLong("leasecontract");
            // The row number is the first request position whose contract id equals the found
            // contract, counted from 1. Later rows for the same contract are not reported.
            for (int i = 0; i < params.size(); i++) {
                LeaseTerminationParam param = params.get(i);
                long contractId = param.getContractId();
                if(contractId == existsNullPeriodContractId) {
                    errorInfo.add(String.format(ResManager.loadKDString(
                            "第%s行：存在摊销与计息的“摊销期间”为空，请先维护会计期间并升级数据。",
                            "TerminationValidator_14", "fi-fa-business", new Object[0]), i + 1));
                    return errorInfo;
                }
            }
        }

        // Reached only when the first lookup produced no message. The filter reaches into the
        // detailentry entries, so a contract matches when any of its detail lines has period 0.
        QFilter[] interestDetailFilters = {
                new QFilter("leasecontract", "in", contractIds),
                new QFilter(Fa.dot("detailentry", "amortizationperiod"),
                        "=", 0L)};
        DynamicObject interestDetail = QueryServiceHelper.queryOne("fa_interest_detail",
                "leasecontract", interestDetailFilters);
        if (interestDetail != null) {
            long existsNullPeriodContractId = interestDetail.getLong("leasecontract");
            for (int i = 0; i < params.size(); i++) {
                LeaseTerminationParam param = params.get(i);
                long contractId = param.getContractId();
                if(contractId == existsNullPeriodContractId) {
                    errorInfo.add(String.format(ResManager.loadKDString(
                            "第%s行：存在计息明细的“摊销期间”为空，请先维护会计期间并升级数据。",
                            "TerminationValidator_15", "fi-fa-business", new Object[0]),
                            i + 1));
                    return errorInfo;
                }
            }
        }
        return errorInfo;
    }

    /**
     * 供查询本期结束日期使用
     */
    private Map<Long, Date> getMainBookByOrgIds(Set<Long> orgIdSet) {
        // Only main books are read, so each organization maps to the end date of its main book's
        // current period, taken through the curperiod reference under the alias enddate. An
        // organization without a main book gets no entry.
        QFilter[] filters = {new QFilter("ismainbook", "=", true),
                new QFilter("org", "in", orgIdSet)};
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook",
                "org, curperiod.enddate enddate", filters);
        return assetBooks.stream()
                .collect(Collectors.toMap(v -> v.getLong("org"), v -> v.getDate("enddate")));
    }

}
