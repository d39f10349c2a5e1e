/*
 * Jobs of the example start (see README): bill status labels, asset policy lookups and bill parameters.
 */
package kd.fi.fa.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.Tuple;

/**
 * The job name picks a case in run, and each case reads its arguments from args by position with
 * no length check, so a missing argument throws ArrayIndexOutOfBoundsException and a non-numeric
 * id throws NumberFormatException before any lookup is made.
 */
public class BasicJobs {
    /** Runs the named job; false when the job is not one of this class's. */
    public static boolean run(String job, String[] args) throws Exception {
        switch (job) {
            case "bizstatus":
                // LinkedHashMap keeps the order of BizStatusEnum.values(), so labels print in
                // declaration order, each constant name mapped to its getName() label.
                Map<String, String> labels = new LinkedHashMap<>();
                for (BizStatusEnum status : BizStatusEnum.values()) {
                    labels.put(status.name(), status.getName());
                }
                FaExample.print("bill status labels", labels);
                return true;
            case "policy-book-cat":
                // args[0] goes to the lookup as a string while args[1] is parsed to a long
                // category id; the entry found is formatted by policy.
                FaExample.print("policy of book " + args[0] + " and category " + args[1],
                        policy(AssetPolicyUtil.getByBookAndCat(args[0], Long.parseLong(args[1]))));
                return true;
            case "policy-system-cat":
                FaExample.print("policy of depreciation system " + args[0] + " and category " + args[1],
                        policy(AssetPolicyUtil.getByDepreSystemAndCat(Long.parseLong(args[0]), Long.parseLong(args[1]))));
                return true;
            case "policy-batch": {
                // Both id lists pass through ids, so duplicate ids collapse; the result is nested
                // as system id, then category id, then policy entry.
                Map<Long, Map<Long, DynamicObject>> found = AssetPolicyUtil.getByDepreSystemAndCatBatch(ids(args[0]), ids(args[1]));
                Map<String, String> lines = new LinkedHashMap<>();
                // Flattening the nested map gives one printed line per system and category pair,
                // in the iteration order of the returned maps.
                found.forEach((system, byCat) -> byCat.forEach((cat, entry) ->
                        lines.put("system " + system + " category " + cat, policy(entry))));
                FaExample.print("policies by depreciation system and category", lines);
                return true;
            }
            case "policy-info-books": {
                // The ids are held as List<Object> so each can be passed as a book key and serve
                // as a key of the Map<Object, ...> result; duplicates are kept here, so "7,7" has
                // size 2 and takes the batch call.
                List<Object> books = new ArrayList<>(Arrays.asList(args[0].split(",")).stream().map(Long::valueOf).collect(Collectors.toList()));
                // One id takes the single-book call, wrapped by Map.of under that id; two or more
                // take the batch call, so "5" and "5,6" reach different methods but print in the
                // same shape through describe.
                Map<Object, List<Tuple<String, DynamicObject>>> infos = books.size() == 1
                        ? Map.of(books.get(0), AssetPolicyUtil.getAssetPolicyInfoByBookId(books.get(0)))
                        : AssetPolicyUtil.getAssetPolicyInfoByBookIds(books);
                FaExample.print("policy info by book(s) " + args[0], describe(infos));
                return true;
            }
            case "policy-info-systems":
                FaExample.print("policy info by depreciation system(s) " + args[0],
                        describe(AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(ids(args[0]).toArray())));
                return true;
            case "policy-longnumber":
                // args[0] is the depreciation system and args[1] the category long number; the
                // system's policy info is looked up first, then searched by that long number.
                FaExample.print("policy of long number " + args[1] + " in depreciation system " + args[0],
                        policy(AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(args[1],
                                AssetPolicyUtil.getAssetPolicyInfoByDepreSystemId(Long.parseLong(args[0])))));
                return true;
            case "billparam":
                billParams(args);
                return true;
            default:
                // Returning false lets FaExample.main offer the job to the next class; main
                // reports an unknown job only after all four classes decline.
                return false;
        }
    }

    /** billparam <org> <depreuse> <entity|-> <key>: every reading of one parameter. */
    private static void billParams(String[] args) {
        // A non-numeric org or depreciation use throws NumberFormatException here, before any
        // parameter is read.
        Long org = Long.valueOf(args[0]);
        Long depreUse = Long.valueOf(args[1]);
        // "-" stands for no entity and is passed as null to every reading below.
        String entity = "-".equals(args[2]) ? null : args[2];
        String key = args[3];
        FaExample.print("queryOne", FaBillParamUtils.queryOne(org, depreUse, entity, key));
        FaExample.print("query", FaBillParamUtils.query(org, depreUse, entity, key));
        // The same map query runs with the last flag false and then true, printed as
        // "queryParamMap" and "queryParamMap (tag)".
        FaExample.print("queryParamMap", FaBillParamUtils.queryParamMap(org, depreUse, entity, key, false));
        FaExample.print("queryParamMap (tag)", FaBillParamUtils.queryParamMap(org, depreUse, entity, key, true));
        FaExample.print("getStringValue", FaBillParamUtils.getStringValue(org, depreUse, entity, key, false));
        FaExample.print("getBooleanValue", FaBillParamUtils.getBooleanValue(org, depreUse, entity, key));
        // The numeric readings go through printNumber, so a value that does not parse as that
        // number type prints the exception message and the later readings still run.
        printNumber("getIntegerValue", () -> FaBillParamUtils.getIntegerValue(org, depreUse, entity, key));
        printNumber("getLongValue", () -> FaBillParamUtils.getLongValue(org, depreUse, entity, key));
        printNumber("getBigDecimalValue", () -> FaBillParamUtils.getBigDecimalValue(org, depreUse, entity, key));
        // The list 1, 2 is fixed; entity is null here when "-" was given.
        FaExample.print("isRptEnableBatch(" + entity + ", [1, 2], " + depreUse + ")",
                FaBillParamUtils.isRptEnableBatch(entity, List.of(1L, 2L), depreUse));
    }

    /**
     * Only NumberFormatException is caught; any other exception from the supplier passes up
     * through run to main.
     */
    private static void printNumber(String title, java.util.function.Supplier<Object> reading) {
        try {
            FaExample.print(title, reading.get());
        } catch (NumberFormatException e) {
            FaExample.print(title, "NumberFormatException: " + e.getMessage());
        }
    }

    /**
     * Splits on commas and parses each part, so "3,3,4" yields {3, 4}; an empty part or a space
     * around a number throws NumberFormatException.
     */
    private static Set<Long> ids(String list) {
        return Arrays.stream(list.split(",")).map(Long::valueOf).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Reads four values by property path from the entry; a null entry throws NullPointerException,
     * ending the job.
     */
    private static String policy(DynamicObject entry) {
        return "category " + entry.getString("assetcat.longnumber") + ", method " + entry.getString("depremethod.name")
                + ", use periods " + entry.getInt("preusingamount") + ", residual rate " + entry.getBigDecimal("netresidualvalrate");
    }

    /**
     * Each key is printed after the word "system", whatever kind of id it is; each value joins the
     * key's tuples as "item1 -> policy" separated by "; ".
     */
    private static Map<String, String> describe(Map<Object, List<Tuple<String, DynamicObject>>> infos) {
        Map<String, String> lines = new LinkedHashMap<>();
        infos.forEach((system, list) -> lines.put("system " + system,
                list.stream().map(t -> t.item1 + " -> " + policy(t.item2)).collect(Collectors.joining("; "))));
        return lines;
    }
}
