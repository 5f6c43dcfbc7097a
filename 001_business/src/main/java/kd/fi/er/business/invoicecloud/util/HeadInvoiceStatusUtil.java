/*
 * Sets needimagescan to "2" when the bill is all electronic invoices or has no invoice, and to "1"
 * otherwise; either flag alone is enough to give "2".
 */
package kd.fi.er.business.invoicecloud.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报销单单头发票状态工具类
 */
public class HeadInvoiceStatusUtil {

    /**
     * 设置报销单影像扫描方式: 全部为电子发票或无发票时无需扫描纸质件("2"), 否则需扫描("1")
     */
    public static void needScanSetting(DynamicObject bill) {
        boolean noPaper = bill.getBoolean("is_all_einvoice") || bill.getBoolean("noinvoice");
        bill.set("needimagescan", noPaper ? "2" : "1");
    }
}
