package kd.fi.fa.business.validator.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.example.FaExample;
import kd.fi.fa.example.LeaseJobs;

class TerminationValidatorTest {
    @BeforeEach
    void setUp() throws Exception {
        FaExample.setUp(FaExample.SHIPPED_DATA);
    }

    private static List<String> validate(String... rows) throws Exception {
        List<LeaseTerminationParam> params = new ArrayList<>();
        for (String row : rows) {
            params.add(LeaseJobs.terminationParam(row));
        }
        return new TerminationValidator(params).validate();
    }

    @Test
    void contractWithReadyCardsAndNoLaterChangeCanEndAtThePeriodEnd() throws Exception {
        // Each row string is colon-separated: contract id, termination date, the value that the
        // "0::" messages call the reduction method, and an optional fourth date. The messages for
        // rows with a fourth date show it is the renewal end date.
        assertTrue(validate("3101:2026-12-31:1").isEmpty());
    }

    @Test
    void missingValuesAndUnknownContractsStopBeforeTheRowChecks() throws Exception {
        assertEquals(List.of("第1行：租赁合同不能为空。", "第1行：租赁终止日不能为空。", "第1行：减少方式不能为空。"),
                validate("0::", "3102:2027-02-01:1"));
        // An unknown contract id gives one message that names the id, and the valid row 1 yields
        // no message.
        assertEquals(List.of("根据合同id找不到对应的合同数据：[9999]。"), validate("3101:2026-12-31:1", "9999:2026-12-31:1"));
        // An empty list is not accepted as valid: it gives exactly one message.
        assertEquals(1, new TerminationValidator(new ArrayList<>()).validate().size());
    }

    @Test
    void eachBrokenRuleGivesOneMessageForItsRow() throws Exception {
        // Row numbers count from 1, and the messages stay grouped by row in row order. 2027-02-01
        // is after the period end 2026-12-31, and 2026-03-01 is before the switch date 2026-06-01.
        assertEquals(List.of(
                "第1行：“租赁终止日”不能大于主账簿当前期间结束日[2026-12-31]。",
                "第1行：合同下推的卡片为非就绪状态，不允许终止租赁。",
                "第1行：合同未下推生成卡片，不允许终止租赁。",
                "第1行：提前终止的合同不能录入“续租结束日”。",
                "第2行：合同存在后续影响财务信息的租赁变更单，不允许终止租赁。",
                "第3行：初始化合同的“租赁终止日”不能早于系统切换日[2026-06-01]。",
                "第3行：存在摊销与计息的“摊销期间”为空，请先维护会计期间并升级数据。"),
                validate("3102:2027-02-01:1:2029-01-01", "3105:2026-12-01:1", "3104:2026-03-01:1"));
        assertEquals(List.of("第1行：“租赁终止日”必须在初始确认日[2026-01-01]之后。",
                "第1行：合同存在后续影响财务信息的租赁变更单，不允许终止租赁。",
                "第2行：“租赁终止日”不能大于主账簿当前期间结束日[2026-12-31]。",
                "第2行：“续租结束日”必须大于“租赁终止日”。"),
                validate("3101:2025-12-31:1", "3101:2028-12-31:1:2028-12-01"));
    }
}
