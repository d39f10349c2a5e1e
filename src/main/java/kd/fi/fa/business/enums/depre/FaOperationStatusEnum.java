/*
 * Two outcome constants, success and failure, with no attached data.
 */
package kd.fi.fa.business.enums.depre;

/**
 * 资产操作日志的执行状态
 */
public enum FaOperationStatusEnum {
    SUCCESS,
    FAILED
}
