/*
 * Mutable bean for one invoice from the invoice cloud: serial number, code, number and total, with
 * plain accessors.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;

/**
 * 发票云发票
 */
public class InvoiceVO {

    private String serialNo;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * BigDecimal keeps amounts exact; compare totals with compareTo, since equals treats 100.0 and
     * 100.00 as different.
     */
    private BigDecimal totalAmount;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
