/*
 * Cashier payment operations that write back to expense bills; getValue gives the lower-case
 * operation code of each.
 */
package kd.fi.er.common.integrationenum;

/**
 * 出纳付款单反写费用单据的操作
 */
public enum CasWriteBackOperateEnum {
    /** 付款 */
    PAY("pay"),
    /** 取消付款 */
    CANCELPAY("cancelpay"),
    /** 退票 */
    REFUND("refund"),
    /** 重新付款 */
    RENOTE("renote");

    private final String value;

    CasWriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
