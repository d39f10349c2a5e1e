/*
 * Keeps one fixed set of seven financial card field names and hands each caller a fresh HashSet
 * holding them.
 */
package kd.fi.fa.business.depreciation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 变更单策略：影响折旧计算的财务卡片字段
 */
public class ChangeBillStrategy {

    /**
     * Built once at class initialisation; getDepreFieldSet is its only reader.
     */
    private static final Set<String> DEPRE_FIELDS = new HashSet<>(Arrays.asList("originalval", "accumdepre",
            "decval", "preresidualval", "preusingamount", "depredamount", "depremethod"));

    /**
     * 影响折旧的财务卡片字段；返回副本，调用方可修改
     */
    public static Set<String> getDepreFieldSet() {
        return new HashSet<>(DEPRE_FIELDS);
    }
}
