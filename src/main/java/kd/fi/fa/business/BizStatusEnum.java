/*
 * Maps each fixed-asset business status to a numeric string code from "0" to "22" and turns that
 * code into a localized display label. The label is looked up through ResManager in the
 * fi-fa-business resource set, with the Chinese text passed as the default.
 */
package kd.fi.fa.business;

import kd.bos.dataentity.resource.ResManager;

public enum BizStatusEnum {
    /**
     * Codes are unique and run without gaps; getName matches on these exact strings, so
     * renumbering a constant changes which resource key it reads.
     */
    ADD("0"),
    READY("1"),
    CHG("2"),
    CHG_ORIGINALVAL("3"),
    CHG_USEDEPT("4"),
    CHG_PERIOD("5"),
    CHG_ASSETCAT("6"),
    CHG_USESTATUS("7"),
    DEPRE("8"),
    CLEAR_ALL("9"),
    CLEAR_PART("10"),
    DISPATCH("11"),
    SPLIT("12"),
    COMBIN("13"),
    DELETE("14"),
    TRANSFERING("15"),//移交中 
    DRAWBACKING("16"),//退库中 
    SIGNED("17"),//已签收 
    DEVALUE("18"),//减值
    DEPREADJUST("19"),//折旧调整
    RECALCULATE("20"),//重估
    COLLECTING("21"),//领用中
	MERGING("22");//合并中

    /**
     * Holds the numeric code, not a label; getName switches on it, and no getter shown here
     * returns the code itself.
     */
    private final String name;

    BizStatusEnum(String name) {
        this.name = name;
    }

    /**
     * Resolves the label by matching the code against string cases and loading resource key
     * "BizStatusEnum_" plus that code, e.g. CLEAR_PART with code "10" reads key BizStatusEnum_10
     * and falls back to its Chinese text. Each of the 23 declared codes has its own case.
     */
    public String getName() {
        switch (this.name) {
            case "0":
                return ResManager.loadKDString("新增", "BizStatusEnum_0", "fi-fa-business", new Object[0]);
            case "1":
                return ResManager.loadKDString("就绪", "BizStatusEnum_1", "fi-fa-business", new Object[0]);
            case "2":
                return ResManager.loadKDString("变更", "BizStatusEnum_2", "fi-fa-business", new Object[0]);
            case "3":
                return ResManager.loadKDString("变更原值", "BizStatusEnum_3", "fi-fa-business", new Object[0]);
            case "4":
                return ResManager.loadKDString("变更使用部门", "BizStatusEnum_4", "fi-fa-business", new Object[0]);
            case "5":
                return ResManager.loadKDString("变更使用期间", "BizStatusEnum_5", "fi-fa-business", new Object[0]);
            case "6":
                return ResManager.loadKDString("变更资产类别", "BizStatusEnum_6", "fi-fa-business", new Object[0]);
            case "7":
                return ResManager.loadKDString("变更使用状态", "BizStatusEnum_7", "fi-fa-business", new Object[0]);
            case "8":
                return ResManager.loadKDString("折旧", "BizStatusEnum_8", "fi-fa-business", new Object[0]);
            case "9":
                return ResManager.loadKDString("完全清理", "BizStatusEnum_9", "fi-fa-business", new Object[0]);
            case "10":
                return ResManager.loadKDString("部分清理", "BizStatusEnum_10", "fi-fa-business", new Object[0]);
            case "11":
                return ResManager.loadKDString("调拨", "BizStatusEnum_11", "fi-fa-business", new Object[0]);
            case "12":
                return ResManager.loadKDString("拆分", "BizStatusEnum_12", "fi-fa-business", new Object[0]);
            case "13":
                return ResManager.loadKDString("组合", "BizStatusEnum_13", "fi-fa-business", new Object[0]);
            case "14":
                return ResManager.loadKDString("作废", "BizStatusEnum_14", "fi-fa-business", new Object[0]);
            case "15":
                return ResManager.loadKDString("移交中", "BizStatusEnum_15", "fi-fa-business", new Object[0]);
            case "16":
                return ResManager.loadKDString("退库中", "BizStatusEnum_16", "fi-fa-business", new Object[0]);
            case "17":
                return ResManager.loadKDString("已签收", "BizStatusEnum_17", "fi-fa-business", new Object[0]);
            case "18":
                return ResManager.loadKDString("减值", "BizStatusEnum_18", "fi-fa-business", new Object[0]);
            case "19":
                return ResManager.loadKDString("折旧调整", "BizStatusEnum_19", "fi-fa-business", new Object[0]);
            case "20":
                return ResManager.loadKDString("重估", "BizStatusEnum_20", "fi-fa-business", new Object[0]);
            case "21":
                return ResManager.loadKDString("领用中", "BizStatusEnum_21", "fi-fa-business", new Object[0]);
            case "22":
                return ResManager.loadKDString("合并中", "BizStatusEnum_22", "fi-fa-business", new Object[0]);
        }
        // Reached only for a code with no case above; every current constant has one, so a new
        // constant added without a matching case gets an empty label rather than an error.
        return "";
    }
}
