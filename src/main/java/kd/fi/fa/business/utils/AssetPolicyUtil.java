/*
 * Finds the depreciation policy entry that applies to an asset category. It maps an asset book to
 * its depreciation system (fa_assetbook.depresystem), loads that system's assetpolicy_entry rows
 * and sorts them so the longest category long number comes first. It then returns the first entry
 * whose long number is a prefix of the category's long number, so the most specific category wins.
 * Single, list and batch variants share this prefix rule, and each throws KDBizException when a
 * category has no matching entry.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class AssetPolicyUtil {

    /**
     * Passed to queryDataSet as the algorithm key that labels this class's DataSet queries.
     */
    private static final String ALGO = "kd.fi.fa.business.utils.AssetPolicyUtil";

    /**
     * 根据账簿和分录分类查找资产分类关联的折旧政策
     */
    public static DynamicObject getByBookAndCat(Object bookPk,Object catPk){
        // Two lookups: book to depreciation system, then system plus category to the policy entry.
        Object depreSystemId = getDepreSystemPK_ByBook(bookPk);
        return getByDepreSystemAndCat(depreSystemId,catPk);
    }

    protected static Object getDepreSystemPK_ByBook(Object bookPk){
        String selectFields = "depresystem";
        QFilter[] filters = new QFilter("id","=",Long.parseLong(String.valueOf(bookPk))).toArray();
        String orderBys = null;
        // Stays 0L when no book row matches, and that 0L is then passed on as a depreciation
        // system id. The filter is on id, so at most one row is expected, and the loop keeps the
        // last value read.
        Object depreSystemId = 0L;
        // try-with-resources closes the DataSet even if reading a row throws.
        try(DataSet ds = QueryServiceHelper.queryDataSet(ALGO,"fa_assetbook",selectFields,filters,orderBys)){
            for(Row row:ds){
                depreSystemId = row.get("depresystem");
            }
        }
        return depreSystemId;
    }

    /**
     * 根据账簿查询
     */
    protected static List<Object> getDepreSystemPK_ByBooks(List<Object> bookPk){
        String selectFields = "depresystem";
        QFilter[] filters = new QFilter("id", "in",bookPk.toArray()).toArray();
        // Books that share a system add the same id more than once, and only books returned by the
        // cache load add anything.
        List<Object> depreSystemList = new ArrayList<>(2);

        Map<Object, DynamicObject> assetBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", selectFields, filters);
        for(DynamicObject assetBook: assetBookMap.values()){
            long depreSystemId =  assetBook.getLong(Fa.id("depresystem"));
            depreSystemList.add(depreSystemId);
        }
        return depreSystemList;
    }

    private static String getCateLongNumber(Object catPK){
        DynamicObject cate = QueryServiceHelper.queryOne("fa_assetcategory", "longnumber", new QFilter("id", "=", catPK).toArray());
        return cate.getString("longnumber");
    }

    private static Map<Long, String> getCateLongNumber(Set<Long> catPks){
        QFilter filter = new QFilter("id","in",catPks);
        String selectFields = Fa.comma("id","longnumber");
        Map<Object, DynamicObject> assetCats = BusinessDataServiceHelper.loadFromCache("fa_assetcategory", selectFields, filter.toArray());
        // Sized to the number of loaded categories with load factor 1, so the map never resizes
        // while it is filled.
        Map<Long, String> longNumberMap = new HashMap<>(assetCats.size(), 1);

        for(DynamicObject assetCat : assetCats.values()){
            long assetCatId = assetCat.getLong("id");
            String longNumber = assetCat.getString("longnumber");
            longNumberMap.put(assetCatId, longNumber);
        }

        return longNumberMap;
    }

    /**
     * 从折旧政策获得资产政策
     */
    public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String catLongNumber, List<Tuple<String,DynamicObject> > assetPolicyInfo){
        for(Tuple<String,DynamicObject> tuple: assetPolicyInfo){
            // indexOf(...) == 0 is a prefix test. Because the list is sorted longest first,
            // category "01.02.03" with entries "01" and "01.02" matches "01.02" before "01".
            if(catLongNumber.indexOf(tuple.item1)==0){
                return tuple.item2;
            }
        }
        // No prefix matched, so the lookup fails with a localized message that names the category
        // long number.
        throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别 %s 找不到折旧政策",
                "AssetPolicyUtil_0", "fi-fa-business", new Object[0]),catLongNumber));
    }

    /**
     * 根据折旧系统和分类获得折旧政策
     * @param depreSystemId 折旧系统ID
     * @param catPk 资产分类ID
     */
    public static DynamicObject getByDepreSystemAndCat(Object depreSystemId,Object catPk){
        // Entries come back sorted by descending long-number length, which the prefix loop below
        // relies on to pick the most specific match.
        List<Tuple<String,DynamicObject>> assetPolicyMap = getAssetPolicyInfoByDepreSystemId(depreSystemId);
        String cateLongNumber = getCateLongNumber(catPk);
        for(Tuple<String,DynamicObject> tuple:assetPolicyMap){
            if(cateLongNumber.indexOf(tuple.item1)==0){
                return tuple.item2;
            }
        }

        // Queried only to put the system name in the error message.
        DynamicObject depreSystem = QueryServiceHelper.queryOne("fa_depresystem", "name", new QFilter("id", "=", depreSystemId).toArray());
        throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别 %1$s 在 %2$s 下找不到折旧政策",
                "AssetPolicyUtil_1", "fi-fa-business", new Object[0]),cateLongNumber,depreSystem.getString("name")));
    }

    public static Map<Long,Map<Long,DynamicObject>> getByDepreSystemAndCatBatch(Set<Long> depreSystemIdSet,Set<Long> assetCatIdSet){
        // Outer key is the depreciation system id and inner key is the asset category id; each
        // value is the matched assetpolicy_entry row.
        Map<Long,Map<Long,DynamicObject>> depreSystemEntryMap = new HashMap<>(depreSystemIdSet.size(),1);
        Map<Object, DynamicObject> depreSystemMap = BusinessDataServiceHelper.loadFromCache(depreSystemIdSet.toArray(), "fa_depresystem");

        // Category long numbers are loaded once and reused for every depreciation system.
        Map<Long, String> catLongNumber = getCateLongNumber(assetCatIdSet);
        for (DynamicObject depreSystem : depreSystemMap.values()) {
            long depreSystemId = depreSystem.getLong("id");

            Map<Long,DynamicObject> assetCatAndEntryMap = depreSystemEntryMap.computeIfAbsent(depreSystemId, v -> new HashMap<>(assetCatIdSet.size(), 1));
            List<Tuple<String,DynamicObject>> assetPolicyList = getAssetPolicyInfoByDepreSystems(depreSystem);
            // 查找
            for (Map.Entry<Long, String> entry : catLongNumber.entrySet()) {
                String longNumber = entry.getValue();
                boolean findPolicy = false;
                for (Tuple<String, DynamicObject> tuple : assetPolicyList) {
                    if(longNumber.indexOf(tuple.item1)==0){
                        Long  assetCatId = entry.getKey();
                        assetCatAndEntryMap.put(assetCatId, tuple.item2);
                        findPolicy = true;
                        // Stops at the first, and so longest, matching prefix.
                        break;
                    }
                }
                // One unmatched category aborts the whole batch, so the caller gets no partial
                // map.
                if(!findPolicy){
                    String depreSystemName = depreSystem.getString("name");
                    throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别 %1$s 在 %2$s 下找不到折旧政策",
                            "AssetPolicyUtil_1", "fi-fa-business", new Object[0]),longNumber,depreSystemName));
                }
            }

        }

        return depreSystemEntryMap;
    }

    public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByBookId(Object bookPk){
        Object depreSystemId = getDepreSystemPK_ByBook(bookPk);
        return getAssetPolicyInfoByDepreSystemId(depreSystemId);
    }

    public static Map<Object,List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByBookIds(List<Object> bookPks){
        List<Object> depreSystemIds = getDepreSystemPK_ByBooks(bookPks);
        // The result is keyed by depreciation system id, not by book id, so books that share a
        // system share one entry.
        return getAssetPolicyInfoByDepreSystemIds(depreSystemIds.toArray());
    }

    public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByDepreSystemId(Object depreSystemId){
        DynamicObject depreSystem = BusinessDataServiceHelper.loadSingleFromCache(depreSystemId, "fa_depresystem");
        return getAssetPolicyInfoByDepreSystems(depreSystem);
    }

    public static Map<Object,List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depreSystemsIds){
        Map<Object, DynamicObject> depreSystemMap = BusinessDataServiceHelper.loadFromCache(depreSystemsIds, EntityMetadataCache.getDataEntityType("fa_depresystem"));
        DynamicObject[] depreSystems = depreSystemMap.values().toArray(new DynamicObject[0]);
        return getAssetPolicyInfoByDepreSystems(depreSystems);
    }

    public static Map<Object,List<Tuple<String, DynamicObject>>>  getAssetPolicyInfoByDepreSystems(DynamicObject[] depreSystems){
        // One list per system, keyed by the system's "id" value; a later duplicate id would
        // replace an earlier one.
        Map<Object,List<Tuple<String, DynamicObject>>> ret = new HashMap<>(depreSystems.length);
        for(DynamicObject depreSystem:depreSystems){
            ret.put(depreSystem.get("id"),getAssetPolicyInfoByDepreSystems(depreSystem));
        }
        return ret;
    }

    /**
     * 根据折旧系统获得政策
     * <p>!!! 因为匹配是模糊的，所以这里对结果做了一个排序，目前原则是按资产类别长编码长度逆排序</p>
     */
    public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByDepreSystems(DynamicObject depreSystem){
        DynamicObjectCollection assetPolicies = depreSystem.getDynamicObjectCollection("assetpolicy_entry");
        List<Tuple<String,DynamicObject>> ret = new ArrayList<>();
        for(DynamicObject assetPolicy:assetPolicies){
            // item1 is the long number of the entry's asset category reference, and item2 is the
            // entry row itself.
            ret.add(new Tuple<>(assetPolicy.getString("assetcat.longnumber"),assetPolicy));
        }
        // Sorted by descending string length (for example "01.02" (5) comes before "01" (2)).
        // List.sort is stable, so entries of equal length keep their entry order, and among them
        // the earliest one wins a tie.
        ret.sort((v1,v2)-> v2.item1.length()-v1.item1.length());
        return ret;
    }
}
