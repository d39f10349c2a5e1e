/*
 * Runs the save, submit, audit, unaudit and push checks of LeaseChangeBillValidator on lease
 * change bills and contracts loaded by id from the FaExample data. Each validate method returns a
 * list of messages, empty when the bill passes, and the tests compare the whole list, so the order
 * of the messages is part of what is checked. Some tests first change rows through DB.execute on
 * the "fa" route, or change a loaded object in memory, to reach a case.
 */
package kd.fi.fa.business.validator.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.example.FaExample;

class LeaseChangeBillValidatorTest {
    @BeforeEach
    void setUp() throws Exception {
        FaExample.setUp(FaExample.SHIPPED_DATA);
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "fa_lease_change_bill");
    }

    private static DynamicObject contract(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "fa_lease_contract");
    }

    @Test
    void goodBillPassesEveryCheck() {
        DynamicObject bill = bill(3501);
        assertTrue(LeaseChangeBillValidator.validate4Save(bill).isEmpty());
        // validate4Submit takes the contract as a separate object and null as its middle argument.
        assertTrue(LeaseChangeBillValidator.validate4Submit(bill, null, contract(3101)).isEmpty());
        assertTrue(LeaseChangeBillValidator.validate4Audit(bill).isEmpty());
        assertTrue(LeaseChangeBillValidator.validate4UnAudit(bill).isEmpty());
        assertTrue(LeaseChangeBillValidator.validate4Push(bill(3502)).isEmpty());
    }

    @Test
    void backupCardBesideTheContractsCardStillCounts() {
        // The added card has fisbak "1", and the tracker row makes it a target of contract 3101,
        // so the contract now has this card as well; submit of 3501 must still pass.
        DB.execute(DBRoute.of("fa"), "INSERT INTO t_fa_card_real (fid, fnumber, fmasterid, forgid, fisbak, fbillstatus) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{3200L, "LR001", 3201L, 1L, "1", "C"});
        DB.execute(DBRoute.of("fa"), "INSERT INTO t_botp_billtracker (fid, fsbillentity, fsbillid, ftbillentity, ftbillid) VALUES (?, ?, ?, ?, ?)",
                new Object[]{3400L, "fa_lease_contract", 3101L, "fa_card_real", 3200L});
        assertTrue(LeaseChangeBillValidator.validate4Submit(bill(3501), null, contract(3101)).isEmpty());
    }

    @Test
    void missingLeaseInitIsReportedNotDereferenced() {
        DB.execute(DBRoute.of("fa"), "DELETE FROM t_fa_lease_init WHERE forgid = ?", new Object[]{1L});
        assertEquals(List.of("请先创建核算组织对应的租赁初始化。"), LeaseChangeBillValidator.validate4Audit(bill(3505)));
    }

    @Test
    void saveNeedsNumberItemsAndANormalContractOnFirstSave() {
        // Bill 3506 lacks both the number and the change items, and the two messages come in that
        // order.
        assertEquals(List.of("“单据编号”不能为空。", "“变更项目”不能为空。"), LeaseChangeBillValidator.validate4Save(bill(3506)));
        DynamicObject newBill = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_lease_change_bill"));
        newBill.set("billno", "CB009");
        DynamicObject contract = contract(3102);
        // The "C" status is set only on the loaded contract object; nothing is written back.
        contract.set("bizstatus", "C");
        newBill.set("leasecontract", contract);
        newBill.getDynamicObjectCollection("changeitems").addNew().set("fbasedataid", bill(3501)
                .getDynamicObjectCollection("changeitems").get(0).getDynamicObject("fbasedataid"));
        // The new bill has a number and one change item, copied from bill 3501, so the contract
        // status is the only fault left.
        assertEquals(List.of("“原合同”业务状态不是“正常”，不允许变更。"), LeaseChangeBillValidator.validate4Save(newBill));
    }

    @Test
    void submitOfAPayRuleChangeReportsEveryFault() {
        assertEquals(List.of("已存在当天或未来生效的租赁变更单，不允许变更。",
                "变更前后租赁负债现值存在变化，请先对合同计息。",
                "变更生效日之前的付款规则发生变化，不允许变更，请核对具体的付款计划：003, 004。",
                "主账簿当前期间及后续期间的计息与摊销已生成凭证，不允许变更。",
                "存在计划付款日在变更生效日之前，但摊销到变更生效日之后的付款计划，请调整变更生效日到[2026-12-01]之后。"),
                LeaseChangeBillValidator.validate4Submit(bill(3505), null, contract(3101)));
        // Audit of the same bill reports only one of the five submit faults, so audit runs a
        // smaller set of checks.
        assertEquals(List.of("主账簿当前期间及后续期间的计息与摊销已生成凭证，不允许变更。"),
                LeaseChangeBillValidator.validate4Audit(bill(3505)));
    }

    @Test
    void pushedOrBlockedBillsCannotBePushedOrUnaudited() {
        // Each push message begins with the bill number, CB003.
        assertEquals(List.of("合同变更单编号：CB003 存在关联单据，不能重复下推。",
                "合同变更单编号：CB003 对应的合同存在历史变更生效的租赁变更单未下推。",
                "合同变更单编号：CB003 变更生效日超过主账簿的下期结束日，不能下推。"),
                LeaseChangeBillValidator.validate4Push(bill(3503)));
        assertEquals(List.of("存在下游单据，不允许反审核。"), LeaseChangeBillValidator.validate4UnAudit(bill(3503)));
        assertEquals(List.of("变更生效日后摊销与计息已经生成凭证，不允许反审核。", "已存在未来生效的租赁变更单，不允许反审核。"), LeaseChangeBillValidator.validate4UnAudit(bill(3502)));
    }
}
