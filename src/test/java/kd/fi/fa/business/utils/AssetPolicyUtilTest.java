/*
 * Tests how depreciation policies are chosen for asset categories in shipped data. The policy on
 * the nearest ancestor in the category long number wins. Policy lists come back longest number
 * first and grouped by the given ids. A category with no policy raises a business error that names
 * its code and the system.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.example.FaExample;

class AssetPolicyUtilTest {
    @BeforeEach
    void setUp() throws Exception {
        FaExample.setUp(FaExample.SHIPPED_DATA);
    }

    @Test
    void nearestCategoryUpTheLongNumberWins() {
        // category 3 is 01.01.01: policies stand on 01 and 01.01, the nearer one wins
        assertEquals("01.01", AssetPolicyUtil.getByBookAndCat(1L, 3L).getString("assetcat.longnumber"));
        // The same category 3 under system 1 gives the 01.01 policy, whose preusingamount is 360.
        assertEquals(360, AssetPolicyUtil.getByDepreSystemAndCat(1L, 3L).getInt("preusingamount"));
        // Book 2 has a single policy, on 01, so category 3 falls back to it.
        assertEquals("01", AssetPolicyUtil.getByBookAndCat(2L, 3L).getString("assetcat.longnumber"));
        // The batch result is keyed by system and then by category. Categories 1, 3 and 5 resolve
        // to 01, 01.01 and 02.
        Map<Long, Map<Long, DynamicObject>> batch = AssetPolicyUtil.getByDepreSystemAndCatBatch(Set.of(1L), Set.of(1L, 3L, 5L));
        assertEquals("01", batch.get(1L).get(1L).getString("assetcat.longnumber"));
        assertEquals("01.01", batch.get(1L).get(3L).getString("assetcat.longnumber"));
        assertEquals("02", batch.get(1L).get(5L).getString("assetcat.longnumber"));
    }

    @Test
    void policyInfoIsSortedLongestFirstAndKeyedBySystem() {
        List<Tuple<String, DynamicObject>> info = AssetPolicyUtil.getAssetPolicyInfoByBookId(1L);
        // Book 1 has three policies, with 01.01 first in the list.
        assertEquals("01.01", info.get(0).item1);
        assertEquals(3, info.size());
        Map<Object, List<Tuple<String, DynamicObject>>> byBooks = AssetPolicyUtil.getAssetPolicyInfoByBookIds(List.of(1L, 2L));
        assertEquals(Set.of(1L, 2L), byBooks.keySet());
        assertEquals(1, byBooks.get(2L).size());
        // Matching 01.01.01 against the sorted list picks 01.01 before 01.
        assertEquals("01.01", AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber("01.01.01", info).getString("assetcat.longnumber"));
    }

    @Test
    void categoryWithoutPolicyGivesTheCodesMessage() {
        // Category 6 has code 03 and no policy in system 1, so the error names 03 and "Standard
        // system".
        KDBizException single = assertThrows(KDBizException.class, () -> AssetPolicyUtil.getByDepreSystemAndCat(1L, 6L));
        assertEquals("根据资产类别 03 在 Standard system 下找不到折旧政策", single.getMessage());
        // The batch lookup fails for category 5 under system 2. The list lookup fails the same way
        // for long number 03.
        assertThrows(KDBizException.class, () -> AssetPolicyUtil.getByDepreSystemAndCatBatch(Set.of(2L), Set.of(5L)));
        assertThrows(KDBizException.class, () -> AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber("03",
                AssetPolicyUtil.getAssetPolicyInfoByDepreSystemId(1L)));
    }
}
