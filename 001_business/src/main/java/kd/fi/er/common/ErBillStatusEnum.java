package kd.fi.er.common;

/**
 * 单据状态
 */
public enum ErBillStatusEnum {
    /** 暂存 */
    A,
    /** 审核不通过 */
    D
}
