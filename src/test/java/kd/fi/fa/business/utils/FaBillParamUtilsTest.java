/*
 * Checks FaBillParamUtils lookups against the parameter rows that FaExample.setUp loads before
 * every test. The first group reads one row through each typed getter, the second builds keyed
 * maps, and the third covers answers for missing keys, disabled keys and text that will not parse.
 * Two smaller tests check the org filter of isRptEnableBatch and that every BizStatusEnum constant
 * has a label.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.example.FaExample;

class FaBillParamUtilsTest {
    @BeforeEach
    void setUp() throws Exception {
        FaExample.setUp(FaExample.SHIPPED_DATA);
    }

    @Test
    void readsParameterOfTheOrgInEachForm() {
        assertEquals(101L, FaBillParamUtils.queryOne(1L, 1L, "fa_depre", "depre.batchsize").getLong("id"));
        assertEquals(500, FaBillParamUtils.getIntegerValue(2L, 1L, "fa_depre", "depre.batchsize"));
        // 9000000000 is above Integer.MAX_VALUE (2147483647), so this value can only come back
        // through the long getter.
        assertEquals(9000000000L, FaBillParamUtils.getLongValue(2L, 0L, null, "depre.maxdays"));
        // Null and an empty string as the middle arguments still find the org 1 row whose value is
        // 0.125.
        assertEquals(new BigDecimal("0.125"), FaBillParamUtils.getBigDecimalValue(1L, null, "", "depre.rate"));
        assertTrue(FaBillParamUtils.getBooleanValue(1L, 0L, null, "depre.enabled"));
        assertEquals("two hundred", FaBillParamUtils.getStringValue(1L, 1L, "fa_depre", "depre.batchsize", true));
    }

    @Test
    void queryParamMapKeysEachRowByItsOwnScope() {
        Map<String, String> values = FaBillParamUtils.queryParamMap(null, null, null, "depre.batchsize", false);
        // With null for org, second id and form, every matching row is returned, each keyed as
        // org_secondId_form_key from its own values.
        assertEquals(Map.of("1_1_fa_depre_depre.batchsize", "200", "2_1_fa_depre_depre.batchsize", "500"), values);
        // With 0 and null in the middle and true last, the key shrinks to org_key and the value is
        // an empty string.
        assertEquals(Map.of("1_depre.rate", ""), FaBillParamUtils.queryParamMap(1L, 0L, null, "depre.rate", true));
        assertEquals(2, FaBillParamUtils.query(0L, 1L, "fa_depre", "depre.batchsize").size());
    }

    @Test
    void missingOrDisabledParameterGivesEmptyAnswers() {
        assertNull(FaBillParamUtils.queryOne(1L, 1L, "fa_depre", ""));
        assertNull(FaBillParamUtils.query(1L, 1L, "fa_depre", null));
        assertNull(FaBillParamUtils.queryParamMap(1L, 0L, null, "depre.disabled", false));
        assertNull(FaBillParamUtils.getIntegerValue(1L, 0L, null, "depre.disabled"));
        assertFalse(FaBillParamUtils.getBooleanValue(2L, 0L, null, "nokey"));
        assertThrows(NumberFormatException.class, () -> FaBillParamUtils.getIntegerValue(1L, 0L, null, "depre.rate"));
    }

    @Test
    void reportBatchIsEnabledOnlyForOrgsWithTheRow() {
        // Only org 1 has the report row, so org 2 is dropped from the returned set.
        assertEquals(Set.of(1L), FaBillParamUtils.isRptEnableBatch("fa_rpt_depreciation", List.of(1L, 2L), 1L));
        assertTrue(FaBillParamUtils.isRptEnableBatch("fa_rpt_depreciation", List.of(2L), 1L).isEmpty());
    }

    @Test
    void bizStatusLabels() {
        assertEquals("部分清理", BizStatusEnum.CLEAR_PART.getName());
        assertEquals("合并中", BizStatusEnum.MERGING.getName());
        for (BizStatusEnum status : BizStatusEnum.values()) {
            // The second argument names the failing constant in the assertion message.
            assertFalse(status.getName().isEmpty(), status.name());
        }
    }
}
