/*
 * The source of an expense line, stored as the string code returned by getValue.
 */
package kd.fi.er.business.invoicecloud;

/**
 * 费用明细来源: 0 手工录入, 1 发票云
 */
public enum ItemFrom {
    Manual("0"), InvoiceCloud("1");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
