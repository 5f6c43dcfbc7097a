/*
 * Trims comma-joined invoice numbers or codes to at most 255 characters, keeping whole entries
 * where a comma allows it.
 */
package kd.fi.er.business.utils;

/**
 * 发票工具类
 */
public class InvoiceUtils {

    /**
     * 明细上发票号、发票代码字段的最大长度
     */
    private static final int MAX_LENGTH = 255;

    /**
     * 逗号拼接的发票号超长时, 截取到最后一个完整的发票号
     */
    public static String getLimitedInvoiceNo(String invoiceNos) {
        return limit(invoiceNos);
    }

    /**
     * 逗号拼接的发票代码超长时, 截取到最后一个完整的发票代码
     */
    public static String getLimitedInvoiceCode(String invoiceCodes) {
        return limit(invoiceCodes);
    }

    private static String limit(String joined) {
        if (joined == null || joined.length() <= MAX_LENGTH) {
            return joined;
        }
        // Example: a 300-char string whose last comma at or before index 255 is at 250 keeps 250
        // chars; with no comma there it cuts hard at 255.
        int end = joined.lastIndexOf(',', MAX_LENGTH);
        return joined.substring(0, end > 0 ? end : MAX_LENGTH);
    }
}
