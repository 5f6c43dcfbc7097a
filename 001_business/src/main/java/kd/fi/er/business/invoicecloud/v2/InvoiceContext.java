/*
 * Pairs the invoices and attachments taken from the invoice cloud in one holder whose references
 * never change. The lists are stored as given, so the caller's later changes to them remain
 * visible.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 从发票云导入的发票及附件
 */
public class InvoiceContext {

    private final List<InvoiceVO> invoices;
    private final List<InvoiceAttachmentVo> attachments;

    public InvoiceContext(List<InvoiceVO> invoices, List<InvoiceAttachmentVo> attachments) {
        this.invoices = invoices;
        this.attachments = attachments;
    }

    public List<InvoiceVO> getInvoices() {
        return invoices;
    }

    public List<InvoiceAttachmentVo> getAttachments() {
        return attachments;
    }
}
