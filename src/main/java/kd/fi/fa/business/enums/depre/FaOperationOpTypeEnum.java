package kd.fi.fa.business.enums.depre;

/**
 * 资产操作日志的操作类型
 */
public enum FaOperationOpTypeEnum {
    /** 清理历史期间折旧 */
    CLEARPRE
}
