/*
 * Maps each payee type to the entity identifier its payee records live in, read through getType.
 */
package kd.fi.er.common;

/**
 * 收款人类型
 */
public enum PayerTypeEnum {

    /** 供应商 */
    SUPPLIER("bd_supplier"),

    /** 客户 */
    CUSTOMER("bd_customer"),

    /** 组织 */
    CASORG("bos_org");

    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
