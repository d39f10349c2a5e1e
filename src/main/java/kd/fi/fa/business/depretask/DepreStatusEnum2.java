/*
 * Three status constants with no attached data.
 */
package kd.fi.fa.business.depretask;

/**
 * 折旧任务日志（主日志、子任务日志、修复日志）的状态：成功、失败、需要重新折旧。
 */
public enum DepreStatusEnum2 {
    SUC,
    FAI,
    NEED_RE_DEPRE
}
